//! Notes (issue 9): categories, metadata edits and the versioned note documents.
//!
//! A note's history is its `note_save` rows (newest = highest created_at, then uuid). Every save
//! appends one row, mirrors the plain text into the note's `legacy_content` and adds the change of
//! the note's character count to its `note_word_count` row of the day.

use crate::ffi::{invalid, CoreFailure, Result};
use crate::store::{new_entity, new_uuid, now, Data, Store};
use serde_json::{json, Map, Value};

const NOTE_GONE: &str = "笔记不存在或已删除。";

fn note_gone() -> CoreFailure {
    CoreFailure::NotFound(NOTE_GONE.into())
}

fn object(json: &str) -> Result<Map<String, Value>> {
    match serde_json::from_str(json)? {
        Value::Object(map) => Ok(map),
        _ => Err(invalid("数据格式错误：需要一个对象")),
    }
}

/// Creates a category; with a note id, also moves that note into it. Returns the category.
pub fn create_note_category(store: &Store, name: &str, note_id: Option<String>) -> Result<String> {
    let name = name.trim();
    if name.is_empty() {
        return Err(invalid("请输入分类名称"));
    }
    store.write(|d| {
        let mut category = new_entity("note_category")?;
        category.insert("name".into(), json!(name));
        let category = d.create("note_category", category)?;
        if let Some(note_id) = note_id {
            let mut note = d.get("note", &note_id).cloned().ok_or_else(note_gone)?;
            note.insert("category_id".into(), category["uuid"].clone());
            d.update("note", note)?;
        }
        Ok(Value::Object(category).to_string())
    })
}

/// `{"field": "title" | "category" | "created_at", "value": …}` on a stored note.
pub fn edit_note_metadata(store: &Store, note_id: &str, edit_json: &str) -> Result<()> {
    let mut edit = object(edit_json)?;
    let key = match edit.get("field").and_then(Value::as_str) {
        Some("title") => "title",
        Some("category") => "category_id",
        Some("created_at") => "created_at",
        other => return Err(invalid(format!("无法修改笔记的这一项：{}", other.unwrap_or_default()))),
    };
    let value = edit.remove("value").unwrap_or(Value::Null);
    store.write(|d| {
        let mut note = d.get("note", note_id).cloned().ok_or_else(note_gone)?;
        note.insert(key.into(), value);
        // update checks the value's type and clears sync_category_id when the category changes
        d.update("note", note).map(drop)
    })
}

/// What a save checks and writes besides the document.
struct Save<'a> {
    /// Some(latest save id the editor is based on, None = none): refuse if the history moved on.
    expected_latest: Option<Option<String>>,
    is_auto_save: bool,
    /// Take background_color_rgb from the note sent.
    paper_changed: bool,
    content: &'a str,
    plain_text: &'a str,
    day_key: &'a str,
}

/// The newest save of a note.
fn latest_save<'a>(d: &'a Data, note_id: &str) -> Option<&'a Map<String, Value>> {
    let key = |s: &&Map<String, Value>| (s["created_at"].as_f64().unwrap_or(0.0), s["uuid"].as_str().unwrap_or_default().to_string());
    d.list("note_save")
        .into_iter()
        .filter(|s| s["note_id"].as_str() == Some(note_id))
        .max_by(|a, b| key(a).partial_cmp(&key(b)).unwrap_or(std::cmp::Ordering::Equal))
}

/// Characters as the editor counts them (noteCharacterCount(text, skipWhitespace = true)),
/// approximating grapheme clusters: combining marks, variation selectors, skin tones, tags and
/// whatever follows a zero-width joiner belong to the character before them.
fn character_count(text: &str) -> i64 {
    let (mut count, mut joined) = (0, false);
    for c in text.chars() {
        let extends = joined
            || matches!(c as u32, 0x300..=0x36F | 0x200C | 0x200D | 0x20D0..=0x20FF | 0xFE00..=0xFE0F | 0x1F3FB..=0x1F3FF | 0xE0020..=0xE007F);
        joined = c == '\u{200D}';
        if !extends && !c.is_whitespace() && c != '\u{FFFC}' {
            count += 1;
        }
    }
    count
}

/// The shared save path: store a new note or check the stored one, append a version, keep the
/// note's text mirror, paper colour and word count. Returns the new `note_save`.
fn save(store: &Store, mut sent: Map<String, Value>, is_new: bool, s: Save) -> Result<String> {
    let note_id = sent.get("uuid").and_then(Value::as_str).unwrap_or_default().to_string();
    store.write(|d| {
        let mut note = if is_new {
            sent.insert("legacy_content".into(), json!(""));
            d.create("note", sent.clone())?
        } else {
            d.get("note", &note_id).cloned().ok_or_else(note_gone)?
        };
        let latest = latest_save(d, &note_id);
        if let Some(expected) = s.expected_latest {
            if latest.and_then(|l| l["uuid"].as_str()) != expected.as_deref() {
                return Err(CoreFailure::Conflict("笔记已在别处保存了更新的版本，请重新打开笔记后再编辑。".into()));
            }
        }
        // strictly after the previous version, so the history order never depends on the clock
        let after = latest.and_then(|l| l["created_at"].as_f64()).map_or(0.0, |t| t + 0.001);
        let mut version = new_entity("note_save")?;
        version.insert("note_id".into(), json!(note_id));
        version.insert("created_at".into(), json!(now().max(after)));
        version.insert("content".into(), json!(s.content));
        version.insert("is_auto_save".into(), json!(s.is_auto_save));
        d.insert("note_save", version.clone())?;

        let delta = character_count(s.plain_text) - character_count(note["legacy_content"].as_str().unwrap_or_default());
        if s.paper_changed {
            note.insert("background_color_rgb".into(), sent.get("background_color_rgb").cloned().unwrap_or(Value::Null));
        }
        if note["word_count_id"].is_null() {
            note.insert("word_count_id".into(), json!(new_uuid()));
        }
        note.insert("legacy_content".into(), json!(s.plain_text));
        let word_count_id = note["word_count_id"].clone();
        d.update("note", note)?;

        if delta != 0 {
            let row = d.list("note_word_count").into_iter().find(|r| r["note_word_count_id"] == word_count_id && r["day_key"] == s.day_key).cloned();
            let mut row = row.unwrap_or_else(|| {
                let fields = [("id", json!(new_uuid())), ("note_word_count_id", word_count_id), ("day_key", json!(s.day_key)), ("delta", json!(0)), ("note_id", json!(note_id))];
                fields.into_iter().map(|(k, v)| (k.to_string(), v)).collect()
            });
            row.insert("delta".into(), json!(row["delta"].as_i64().unwrap_or(0) + delta));
            d.put("note_word_count", row)?;
        }
        Ok(Value::Object(version).to_string())
    })
}

/// Appends a version to a stored note, without a conflict check.
pub fn save_note(store: &Store, note_id: &str, content: &str, plain_text: &str, day_key: &str, is_auto_save: bool) -> Result<String> {
    let note = store.read(|d| d.get("note", note_id).cloned()).ok_or_else(note_gone)?;
    save(store, note, false, Save { expected_latest: None, is_auto_save, paper_changed: false, content, plain_text, day_key })
}

pub fn save_note_document(store: &Store, note_json: &str, is_new: bool, content: &str, plain_text: &str, day_key: &str) -> Result<String> {
    let s = Save { expected_latest: None, is_auto_save: false, paper_changed: true, content, plain_text, day_key };
    save(store, object(note_json)?, is_new, s)
}

/// The editor's save; revision_json = `{"latest_id": id | null, "is_auto_save", "paper_changed"}`.
pub fn save_note_editor_document(
    store: &Store, note_json: &str, is_new: bool, revision_json: &str, content: &str, plain_text: &str, day_key: &str,
) -> Result<String> {
    let revision = object(revision_json)?;
    let (latest, auto, paper) = (revision.get("latest_id"), revision.get("is_auto_save"), revision.get("paper_changed"));
    let expected_latest = match latest {
        Some(Value::Null) => None,
        Some(Value::String(id)) => Some(id.clone()),
        _ => return Err(invalid("数据格式错误：latest_id")),
    };
    let (Some(is_auto_save), Some(paper_changed)) = (auto.and_then(Value::as_bool), paper.and_then(Value::as_bool)) else {
        return Err(invalid("数据格式错误：is_auto_save / paper_changed"));
    };
    let s = Save { expected_latest: Some(expected_latest), is_auto_save, paper_changed, content, plain_text, day_key };
    save(store, object(note_json)?, is_new, s)
}

pub fn save_checked_note_document(
    store: &Store, note_json: &str, is_new: bool, expected_latest: Option<String>, content: &str, plain_text: &str, day_key: &str,
) -> Result<String> {
    let s = Save { expected_latest: Some(expected_latest), is_auto_save: false, paper_changed: true, content, plain_text, day_key };
    save(store, object(note_json)?, is_new, s)
}
