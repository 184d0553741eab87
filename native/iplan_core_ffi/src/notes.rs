//! Notes (issue 9): categories, metadata edits and the versioned note documents.

use crate::ffi::{not_implemented, Result};
use crate::store::Store;

pub fn create_note_category(_store: &Store, _name: &str, _note_id: Option<String>) -> Result<String> {
    Err(not_implemented("createNoteCategory"))
}

pub fn edit_note_metadata(_store: &Store, _note_id: &str, _edit_json: &str) -> Result<()> {
    Err(not_implemented("editNoteMetadata"))
}

pub fn save_note(_store: &Store, _note_id: &str, _content: &str, _plain_text: &str, _day_key: &str, _is_auto_save: bool) -> Result<String> {
    Err(not_implemented("saveNote"))
}

pub fn save_note_document(_store: &Store, _note_json: &str, _is_new: bool, _content: &str, _plain_text: &str, _day_key: &str) -> Result<String> {
    Err(not_implemented("saveNoteDocument"))
}

pub fn save_note_editor_document(
    _store: &Store, _note_json: &str, _is_new: bool, _revision_json: &str, _content: &str, _plain_text: &str, _day_key: &str,
) -> Result<String> {
    Err(not_implemented("saveNoteEditorDocument"))
}

pub fn save_checked_note_document(
    _store: &Store, _note_json: &str, _is_new: bool, _expected_latest: Option<String>, _content: &str, _plain_text: &str, _day_key: &str,
) -> Result<String> {
    Err(not_implemented("saveCheckedNoteDocument"))
}
