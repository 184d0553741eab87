//! Note images: the space's private image store (later issue).

use crate::ffi::{not_implemented, Result};
use crate::store::Store;

pub fn import_note_image(_store: &Store, _path: &str, _media_type: &str, _device_name: &str) -> Result<String> {
    Err(not_implemented("importNoteImage"))
}

/// Infallible: None while the image is not available locally.
pub fn note_image_path(_store: &Store, _reference: &str) -> Option<String> {
    None
}
