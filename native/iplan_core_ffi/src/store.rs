//! The persistent entity store of one data space, with its revision counter.
//!
//! API for the other modules (tasks, habits, notes, sync, images …):
//!
//! * `Store::open(dir) -> Arc<Store>`: one shared instance per directory; `store.dir()` is the
//!   space directory (`<root>/spaces/<space id>/`), free for module files (e.g. images).
//! * `store.revision()`; `store.read(|d: &Data| …)`: a consistent read.
//! * `store.write(|d: &mut Data| -> Result<R>)`: one transaction. It runs on a copy; if it returns
//!   Ok and changed something, the revision goes up by exactly 1, the whole store is written
//!   atomically (temp file + rename) and the copy becomes the live data. On Err nothing changes.
//! * On `Data` (rows are `Map`s, the entity's `data` object; `kind` is the wire name):
//!   - `d.revision`: the revision the data is at (a transaction sees the old one).
//!   - `d.get(kind, id) -> Option<&Map>`, `d.list(kind) -> Vec<&Map>` (snapshot order: sort_order,
//!     created_at, id).
//!   - `d.create(kind, data)`, `d.update(kind, data)`, `d.delete(kind, id)`: the generic CRUD with
//!     the kind rules (sort_order, inbox list of a project, updated_at, parent checks) and cascades.
//!   - `d.insert(kind, data)` (rejects an existing id), `d.put(kind, data)` (upsert),
//!     `d.remove(kind, id)`: raw row writes, shape-checked, no rules or cascades.
//!   - `d.table(name) -> Option<&Value>`, `d.table_mut(name) -> &mut Value`: module-private JSON
//!     tables (outbox, image resources …), persisted with the data but never in the snapshot.
//! * Helpers: `kind(wire)`, `new_entity(kind)` (a complete default row), `envelope(kind, &data)`,
//!   `now()` (epoch seconds), `new_uuid()`.
//!
//! File: `<dir>/store.json` = `{"schema", "revision", "entities": {kind: {id: data}}, "tables"}`.

use crate::ffi::{invalid, CoreFailure, Result};
use serde_json::{json, Map, Value};
use std::collections::BTreeMap;
use std::io::Write;
use std::path::{Path, PathBuf};
use std::sync::{Arc, Mutex, MutexGuard, Weak};

pub const SCHEMA_VERSION: i64 = 1;

#[derive(Clone, Copy, PartialEq)]
pub enum Ty {
    Str,
    OptStr,
    Long,
    OptLong,
    F64,
    OptF64,
    Bool,
    Ints,
}
use Ty::*;

impl Ty {
    fn accepts(self, v: &Value) -> bool {
        match self {
            Str => v.is_string(),
            Long => v.as_i64().is_some(),
            F64 => v.is_number(),
            Bool => v.is_boolean(),
            Ints => v.as_array().is_some_and(|a| a.iter().all(|i| i.as_i64().is_some_and(|i| i32::try_from(i).is_ok()))),
            OptStr => v.is_null() || Str.accepts(v),
            OptLong => v.is_null() || Long.accepts(v),
            OptF64 => v.is_null() || F64.accepts(v),
        }
    }
}

/// One entity kind: its wire name, identity key and fields as (key, type, newEntity default).
/// The default is a JSON literal, "@now", "@uuid", or "" for the type's zero (null if optional).
pub struct Kind {
    pub wire: &'static str,
    pub id_key: &'static str,
    pub fields: &'static [(&'static str, Ty, &'static str)],
}

impl Kind {
    pub fn has(&self, key: &str) -> bool {
        self.fields.iter().any(|f| f.0 == key)
    }
}

const fn k(wire: &'static str, fields: &'static [(&'static str, Ty, &'static str)]) -> Kind {
    Kind { wire, id_key: "uuid", fields }
}

/// The 17 kinds, in snapshot order; fields exactly as the Kotlin *Data classes.
pub static KINDS: [Kind; 17] = [
    k("project", &[("uuid", Str, "@uuid"), ("name", Str, ""), ("color", OptLong, ""), ("is_demo", Bool, ""),
        ("important_and_urgent_quadrant_custom_name", OptStr, ""), ("important_quadrant_custom_name", OptStr, ""),
        ("urgent_quadrant_custom_name", OptStr, ""), ("none_quadrant_custom_name", OptStr, ""), ("sort_order", Long, "")]),
    k("task_list", &[("uuid", Str, "@uuid"), ("project_id", OptStr, ""), ("name", Str, ""), ("color", OptLong, ""),
        ("sort_order", Long, ""), ("is_inbox", Bool, ""), ("is_archived", Bool, ""), ("created_at", OptF64, "@now"),
        ("sort_mode", OptStr, ""), ("creation_sort_direction", OptStr, "")]),
    k("plan", &[("uuid", Str, "@uuid"), ("project_id", OptStr, ""), ("task_list_id", OptStr, ""), ("start_at", OptF64, ""),
        ("end_at", OptF64, ""), ("created_at", F64, "@now")]),
    k("task", &[("uuid", Str, "@uuid"), ("task_list_id", OptStr, ""), ("name", Str, ""), ("description", Str, ""),
        ("is_finished", Bool, ""), ("created_at", OptF64, "@now"), ("finished_at", OptF64, ""), ("planned_at", OptF64, ""),
        ("planned_end_at", OptF64, ""), ("is_important", Bool, ""), ("is_urgent", Bool, ""), ("order4", Long, ""), ("sort_order", Long, "")]),
    k("subtask", &[("uuid", Str, "@uuid"), ("task_id", OptStr, ""), ("title", Str, ""), ("is_finished", Bool, ""), ("sort_order", Long, "")]),
    k("habit", &[("uuid", Str, "@uuid"), ("title", Str, ""), ("icon_name", OptStr, ""), ("color", OptLong, ""), ("sort_order", Long, ""),
        ("is_archived", Bool, ""), ("is_enable_focus_function", Bool, "true"), ("is_enable_check_in_function", Bool, "true"),
        ("is_enable_custom_metric_function", Bool, "false"), ("created_at", F64, "@now"), ("updated_at", F64, "@now")]),
    k("habit_goal", &[("uuid", Str, "@uuid"), ("habit_id", Str, ""), ("period_mode", Str, "\"unlimited\""), ("start_date", OptStr, ""),
        ("end_date", OptStr, ""), ("participation_mode", Str, "\"every_day\""), ("weekdays_json", Ints, ""),
        ("requirement_mode", Str, "\"per_day\""), ("requirement_scope", OptStr, ""), ("target_count", Long, "1"),
        ("created_at", F64, "@now"), ("updated_at", F64, "@now")]),
    k("habit_check_in", &[("uuid", Str, "@uuid"), ("habit_id", OptStr, ""), ("check_in_at", F64, "@now"), ("resource_id", OptStr, ""),
        ("note", OptStr, ""), ("created_at", F64, "@now"), ("updated_at", F64, "@now")]),
    k("habit_metric", &[("uuid", Str, "@uuid"), ("habit_id", OptStr, ""), ("name", Str, ""), ("unit", Str, "")]),
    k("habit_metric_record", &[("uuid", Str, "@uuid"), ("metric_id", OptStr, ""), ("value", F64, ""), ("comment", Str, ""),
        ("recorded_at", F64, "@now")]),
    k("focus_record", &[("uuid", Str, "@uuid"), ("habit_id", Str, ""), ("name", OptStr, ""), ("start_at", F64, "@now"),
        ("duration", F64, ""), ("is_forward", Bool, "")]),
    k("note_category", &[("uuid", Str, "@uuid"), ("name", Str, ""), ("created_at", F64, "@now")]),
    k("note", &[("uuid", Str, "@uuid"), ("word_count_id", OptStr, "@uuid"), ("category_id", OptStr, ""), ("sync_category_id", OptStr, ""),
        ("created_at", F64, "@now"), ("title", Str, ""), ("legacy_content", Str, ""), ("background_color_rgb", Long, "16777215"),
        ("asset_dir_name", OptStr, "")]),
    k("note_save", &[("uuid", Str, "@uuid"), ("note_id", OptStr, ""), ("created_at", F64, "@now"), ("content", Str, ""),
        ("is_auto_save", Bool, "")]),
    Kind { wire: "note_word_count", id_key: "id", fields: &[("id", Str, "@uuid"), ("note_word_count_id", Str, ""), ("day_key", Str, ""),
        ("delta", Long, ""), ("note_id", OptStr, "")] },
    k("anniversary_category", &[("uuid", Str, "@uuid"), ("name", Str, ""), ("color", Long, "6866040"), ("sort_order", Long, ""),
        ("created_at", F64, "@now"), ("updated_at", F64, "@now")]),
    k("anniversary", &[("uuid", Str, "@uuid"), ("title", Str, ""), ("note", Str, ""), ("occurred_at", F64, "@now"),
        ("has_exact_time", Bool, ""), ("time_zone_identifier", Str, "\"UTC\""), ("recurrence", Str, "\"none\""),
        ("card_theme_raw_value", Str, "\"sunrise\""), ("countdown_mode_raw_value", Str, "\"calendarDays\""),
        ("sync_category_id", OptStr, ""), ("category_id", OptStr, ""), ("created_at", F64, "@now"), ("updated_at", F64, "@now")]),
];

/// (child kind, field, parent kind): checked on create/update, followed by delete cascades.
const PARENTS: &[(&str, &str, &str)] = &[
    ("task_list", "project_id", "project"),
    ("plan", "project_id", "project"),
    ("plan", "task_list_id", "task_list"),
    ("task", "task_list_id", "task_list"),
    ("subtask", "task_id", "task"),
    ("habit_goal", "habit_id", "habit"),
    ("habit_check_in", "habit_id", "habit"),
    ("habit_metric", "habit_id", "habit"),
    ("habit_metric_record", "metric_id", "habit_metric"),
    ("focus_record", "habit_id", "habit"),
    ("note_save", "note_id", "note"),
    ("note_word_count", "note_id", "note"),
];

/// Kinds whose new rows get sort_order = max + 1 on create.
const SORTED_ON_CREATE: &[&str] = &["project", "task_list", "task", "habit"];

pub fn kind_index(wire: &str) -> Result<usize> {
    KINDS.iter().position(|k| k.wire == wire).ok_or_else(|| invalid(format!("未知的数据类型：{wire}")))
}

pub fn kind(wire: &str) -> Result<&'static Kind> {
    Ok(&KINDS[kind_index(wire)?])
}

pub fn now() -> f64 {
    let ms = std::time::SystemTime::now().duration_since(std::time::UNIX_EPOCH).map_or(0, |d| d.as_millis());
    ms as f64 / 1000.0
}

/// A random lowercase UUID v4.
pub fn new_uuid() -> String {
    use std::hash::{BuildHasher, Hasher};
    static COUNTER: std::sync::atomic::AtomicU64 = std::sync::atomic::AtomicU64::new(0);
    let word = || {
        let mut h = std::collections::hash_map::RandomState::new().build_hasher();
        h.write_u64(COUNTER.fetch_add(1, std::sync::atomic::Ordering::Relaxed));
        h.write_u128(std::time::SystemTime::now().duration_since(std::time::UNIX_EPOCH).map_or(0, |d| d.as_nanos()));
        h.finish().to_be_bytes()
    };
    let mut b = [word(), word()].concat();
    b[6] = b[6] & 0x0f | 0x40;
    b[8] = b[8] & 0x3f | 0x80;
    let hex: String = b.iter().map(|x| format!("{x:02x}")).collect();
    format!("{}-{}-{}-{}-{}", &hex[0..8], &hex[8..12], &hex[12..16], &hex[16..20], &hex[20..32])
}

/// A complete row of the kind with its defaults, a fresh id and the current time (not stored).
pub fn new_entity(wire: &str) -> Result<Map<String, Value>> {
    let t = now();
    Ok(kind(wire)?
        .fields
        .iter()
        .map(|&(key, ty, default)| {
            let value = match default {
                "@now" => json!(t),
                "@uuid" => json!(new_uuid()),
                "" => match ty {
                    Str => json!(""),
                    Long | F64 => json!(0),
                    Bool => json!(false),
                    Ints => json!([]),
                    _ => Value::Null,
                },
                literal => serde_json::from_str(literal).expect("default literal"),
            };
            (key.to_string(), value)
        })
        .collect())
}

pub fn envelope(wire: &str, data: &Map<String, Value>) -> Value {
    json!({"kind": wire, "data": data})
}

/// Checks that data holds exactly the kind's keys with the right JSON types.
fn check_shape(k: &Kind, data: &mut Map<String, Value>) -> Result<()> {
    if k.wire == "task_list" {
        for key in ["sort_mode", "creation_sort_direction"] {
            data.entry(key).or_insert(Value::Null);
        }
    }
    for &(key, ty, _) in k.fields {
        match data.get(key) {
            None => return Err(invalid(format!("数据格式错误：{} 缺少字段 {key}", k.wire))),
            Some(v) if !ty.accepts(v) => return Err(invalid(format!("数据格式错误：{} 的字段 {key} 类型不对", k.wire))),
            _ => {}
        }
    }
    if let Some(extra) = data.keys().find(|key| !k.has(key)) {
        return Err(invalid(format!("数据格式错误：{} 没有字段 {extra}", k.wire)));
    }
    match data[k.id_key].as_str() {
        Some("") => Err(invalid(format!("数据格式错误：{} 缺少编号", k.wire))),
        _ => Ok(()),
    }
}

fn id_of(k: &Kind, data: &Map<String, Value>) -> String {
    data[k.id_key].as_str().unwrap_or_default().to_string()
}

type Rows = BTreeMap<String, Map<String, Value>>;

#[derive(Clone, Default)]
pub struct Data {
    pub revision: u64,
    rows: Vec<Rows>,
    tables: Map<String, Value>,
    dirty: bool,
}

impl Data {
    pub fn get(&self, wire: &str, id: &str) -> Option<&Map<String, Value>> {
        self.rows[kind_index(wire).ok()?].get(id)
    }

    /// The rows of a kind in snapshot order: sort_order, then created_at, then id.
    pub fn list(&self, wire: &str) -> Vec<&Map<String, Value>> {
        kind_index(wire).map_or_else(|_| Vec::new(), |i| self.sorted(i))
    }

    fn sorted(&self, i: usize) -> Vec<&Map<String, Value>> {
        let mut rows: Vec<_> = self.rows[i].iter().collect();
        let key = |m: &Map<String, Value>| {
            let num = |f: &str| m.get(f).and_then(Value::as_f64).unwrap_or(0.0);
            (num("sort_order"), num("created_at"))
        };
        rows.sort_by(|a, b| key(a.1).partial_cmp(&key(b.1)).unwrap_or(std::cmp::Ordering::Equal).then_with(|| a.0.cmp(b.0)));
        rows.into_iter().map(|r| r.1).collect()
    }

    /// Inserts a new row (shape-checked); an existing id is an error.
    pub fn insert(&mut self, wire: &str, mut data: Map<String, Value>) -> Result<()> {
        let i = kind_index(wire)?;
        check_shape(&KINDS[i], &mut data)?;
        let id = id_of(&KINDS[i], &data);
        if self.rows[i].contains_key(&id) {
            return Err(CoreFailure::Conflict("这条记录已存在。".into()));
        }
        self.dirty = true;
        self.rows[i].insert(id, data);
        Ok(())
    }

    /// Inserts or replaces a row (shape-checked).
    pub fn put(&mut self, wire: &str, mut data: Map<String, Value>) -> Result<()> {
        let i = kind_index(wire)?;
        check_shape(&KINDS[i], &mut data)?;
        self.dirty = true;
        self.rows[i].insert(id_of(&KINDS[i], &data), data);
        Ok(())
    }

    /// Removes one row without cascading.
    pub fn remove(&mut self, wire: &str, id: &str) -> Option<Map<String, Value>> {
        let removed = self.rows[kind_index(wire).ok()?].remove(id);
        self.dirty |= removed.is_some();
        removed
    }

    #[allow(dead_code)] // for the feature modules
    pub fn table(&self, name: &str) -> Option<&Value> {
        self.tables.get(name)
    }

    #[allow(dead_code)]
    pub fn table_mut(&mut self, name: &str) -> &mut Value {
        self.dirty = true;
        self.tables.entry(name).or_insert(Value::Null)
    }

    fn check_parents(&self, wire: &str, data: &Map<String, Value>) -> Result<()> {
        for &(_, field, parent) in PARENTS.iter().filter(|p| p.0 == wire) {
            if let Some(id) = data[field].as_str() {
                if self.get(parent, id).is_none() {
                    return Err(CoreFailure::NotFound(format!("关联的{}已被删除。", kind_title(parent))));
                }
            }
        }
        Ok(())
    }

    /// Stores a new entity with the kind rules; returns the stored row.
    pub fn create(&mut self, wire: &str, mut data: Map<String, Value>) -> Result<Map<String, Value>> {
        let k = kind(wire)?;
        check_shape(k, &mut data)?;
        self.check_parents(wire, &data)?;
        if SORTED_ON_CREATE.contains(&wire) {
            let max = self.list(wire).iter().filter_map(|r| r["sort_order"].as_i64()).max();
            data.insert("sort_order".into(), json!(max.map_or(0, |m| m + 1)));
        }
        if wire == "task_list" && data["created_at"].is_null() {
            data.insert("created_at".into(), json!(now()));
        }
        self.insert(wire, data.clone())?;
        if wire == "project" {
            let mut inbox = new_entity("task_list")?;
            inbox.insert("project_id".into(), data["uuid"].clone());
            inbox.insert("name".into(), json!("收集箱"));
            inbox.insert("is_inbox".into(), json!(true));
            self.create("task_list", inbox)?;
        }
        Ok(data)
    }

    /// Replaces a stored entity (last writer wins) and keeps the derived fields; returns the row.
    pub fn update(&mut self, wire: &str, mut data: Map<String, Value>) -> Result<Map<String, Value>> {
        let k = kind(wire)?;
        check_shape(k, &mut data)?;
        let old = self.get(wire, &id_of(k, &data)).cloned().ok_or_else(|| CoreFailure::NotFound("这条记录已被删除。".into()))?;
        self.check_parents(wire, &data)?;
        if k.has("updated_at") {
            data.insert("updated_at".into(), json!(now()));
        }
        if k.has("sync_category_id") && old["category_id"] != data["category_id"] {
            data.insert("sync_category_id".into(), Value::Null);
        }
        if wire == "task_list" && old["project_id"] != data["project_id"] {
            let plans: Vec<_> = self.list("plan").into_iter().filter(|p| p["task_list_id"] == data["uuid"]).cloned().collect();
            for mut plan in plans {
                plan.insert("project_id".into(), data["project_id"].clone());
                self.put("plan", plan)?;
            }
        }
        self.put(wire, data.clone())?;
        Ok(data)
    }

    /// Deletes a row and its dependants; false if it did not exist.
    pub fn delete(&mut self, wire: &str, id: &str) -> Result<bool> {
        kind(wire)?;
        if self.remove(wire, id).is_none() {
            return Ok(false);
        }
        // the notes or anniversaries of a deleted category stay, uncategorised
        if let Some(member) = match wire { "note_category" => Some("note"), "anniversary_category" => Some("anniversary"), _ => None } {
            let rows: Vec<_> = self.list(member).into_iter().filter(|n| n["category_id"].as_str() == Some(id)).cloned().collect();
            for mut row in rows {
                row.insert("category_id".into(), Value::Null);
                row.insert("sync_category_id".into(), Value::Null);
                self.put(member, row)?;
            }
        }
        for &(child, field, parent) in PARENTS {
            if parent == wire {
                let k = kind(child)?;
                let ids: Vec<String> = self.list(child).into_iter().filter(|r| r[field].as_str() == Some(id)).map(|r| id_of(k, r)).collect();
                for child_id in ids {
                    self.delete(child, &child_id)?;
                }
            }
        }
        Ok(true)
    }

    /// `{"entities": [envelope…], "revision": n}`: every kind in order, rows in list order.
    pub fn snapshot_json(&self) -> String {
        let mut out = String::from("{\"entities\":[");
        let mut first = true;
        for (i, k) in KINDS.iter().enumerate() {
            for row in self.sorted(i) {
                if !std::mem::take(&mut first) {
                    out.push(',');
                }
                out.push_str(&format!("{{\"kind\":\"{}\",\"data\":{}}}", k.wire, serde_json::to_string(row).unwrap_or_default()));
            }
        }
        out + &format!("],\"revision\":{}}}", self.revision)
    }
}

fn kind_title(wire: &str) -> &'static str {
    match wire {
        "project" => "计划本",
        "task_list" => "任务列表",
        "task" => "任务",
        "habit" => "记录",
        "habit_metric" => "指标",
        "note" => "笔记",
        _ => "记录",
    }
}

pub struct Store {
    dir: PathBuf,
    data: Mutex<Data>,
}

static OPEN_STORES: Mutex<Vec<(PathBuf, Weak<Store>)>> = Mutex::new(Vec::new());

fn lock<T>(m: &Mutex<T>) -> MutexGuard<'_, T> {
    m.lock().unwrap_or_else(|e| e.into_inner())
}

impl Store {
    /// Opens (creating if needed) the store in dir; every open of one directory shares one Store.
    pub fn open(dir: &Path) -> Result<Arc<Store>> {
        let mut open = lock(&OPEN_STORES);
        open.retain(|(_, w)| w.strong_count() > 0);
        if let Some(store) = open.iter().find(|(p, _)| p == dir).and_then(|(_, w)| w.upgrade()) {
            return Ok(store);
        }
        std::fs::create_dir_all(dir)?;
        let mut data = Data { rows: vec![Rows::new(); KINDS.len()], ..Data::default() };
        match std::fs::read(dir.join("store.json")) {
            Ok(bytes) => {
                let file: Value = serde_json::from_slice(&bytes).map_err(|e| CoreFailure::Storage(format!("本机数据已损坏：{e}")))?;
                data.revision = file["revision"].as_u64().unwrap_or(0);
                data.tables = file["tables"].as_object().cloned().unwrap_or_default();
                for (wire, rows) in file["entities"].as_object().into_iter().flatten() {
                    let i = kind_index(wire)?;
                    for (id, row) in rows.as_object().into_iter().flatten() {
                        data.rows[i].insert(id.clone(), row.as_object().cloned().unwrap_or_default());
                    }
                }
            }
            Err(e) if e.kind() == std::io::ErrorKind::NotFound => {}
            Err(e) => return Err(e.into()),
        }
        let store = Arc::new(Store { dir: dir.to_path_buf(), data: Mutex::new(data) });
        open.push((dir.to_path_buf(), Arc::downgrade(&store)));
        Ok(store)
    }

    #[allow(dead_code)]
    pub fn dir(&self) -> &Path {
        &self.dir
    }

    pub fn revision(&self) -> u64 {
        lock(&self.data).revision
    }

    pub fn read<R>(&self, f: impl FnOnce(&Data) -> R) -> R {
        f(&lock(&self.data))
    }

    pub fn write<R>(&self, f: impl FnOnce(&mut Data) -> Result<R>) -> Result<R> {
        let mut live = lock(&self.data);
        let mut next = live.clone();
        let result = f(&mut next)?;
        if next.dirty {
            next.dirty = false;
            next.revision += 1;
            self.persist(&next)?;
            *live = next;
        }
        Ok(result)
    }

    fn persist(&self, d: &Data) -> Result<()> {
        let mut out = format!("{{\"schema\":{SCHEMA_VERSION},\"revision\":{},\"entities\":{{", d.revision).into_bytes();
        for (i, k) in KINDS.iter().enumerate() {
            out.extend(format!("{}\"{}\":", if i > 0 { "," } else { "" }, k.wire).bytes());
            serde_json::to_writer(&mut out, &d.rows[i])?;
        }
        out.extend(b"},\"tables\":");
        serde_json::to_writer(&mut out, &d.tables)?;
        out.push(b'}');
        let (path, tmp) = (self.dir.join("store.json"), self.dir.join("store.json.tmp"));
        let mut file = std::fs::File::create(&tmp)?;
        file.write_all(&out)?;
        file.sync_all()?;
        std::fs::rename(&tmp, &path)?;
        Ok(())
    }
}
