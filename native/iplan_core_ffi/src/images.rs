//! Note images: the space's private image store.
//!
//! Layout (for the image sync / LAN serving that comes later):
//! * `<space dir>/images/<reference>`: the image bytes, one file per image, never changed once
//!   written. `<space dir>` is `<root>/spaces/<space id>/` (store.rs); a reference is
//!   `<lowercase uuid v4>.<ext>` with ext from the media type (jpg, png, gif, webp, heic, heif,
//!   bmp, else img). A legacy `imageFileName` resolves the same way once a file of that name is
//!   placed there.
//! * The store table `note_images` (store.json, not in the snapshot) registers every imported
//!   image: `{reference: {"media_type", "device_name", "size", "created_at"}}`; image sync reads it.
//! * Files are written as `<reference>.tmp` and renamed, so a file under its reference is complete.

use crate::ffi::Result;
use crate::store::{new_uuid, now, Store};
use serde_json::json;
use std::path::PathBuf;

pub fn image_path(store: &Store, reference: &str) -> Option<PathBuf> {
    let valid = !reference.is_empty() && !reference.starts_with('.') && !reference.contains(['/', '\\', '\0']);
    valid.then(|| store.dir().join("images").join(reference))
}

/// Copies the picked image (a temporary file the caller deletes) into the store; returns its reference.
pub fn import_note_image(store: &Store, path: &str, media_type: &str, device_name: &str) -> Result<String> {
    let ext = match media_type.to_ascii_lowercase().as_str() {
        "image/jpeg" | "image/jpg" => "jpg",
        "image/png" => "png",
        "image/gif" => "gif",
        "image/webp" => "webp",
        "image/heic" => "heic",
        "image/heif" => "heif",
        "image/bmp" => "bmp",
        _ => "img",
    };
    let reference = format!("{}.{ext}", new_uuid());
    let target = image_path(store, &reference).expect("generated reference");
    let temporary = target.with_extension(format!("{ext}.tmp"));
    std::fs::create_dir_all(store.dir().join("images"))?;
    let size = std::fs::copy(path, &temporary)?;
    std::fs::File::open(&temporary)?.sync_all()?;
    std::fs::rename(&temporary, &target)?;
    let registered = store.write(|d| {
        let table = d.table_mut("note_images");
        if !table.is_object() {
            *table = json!({});
        }
        table[&reference] = json!({"media_type": media_type, "device_name": device_name, "size": size, "created_at": now()});
        Ok(())
    });
    if let Err(e) = registered {
        let _ = std::fs::remove_file(&target);
        return Err(e);
    }
    Ok(reference)
}

/// Infallible: the local file of a reference, or None while the image is not available locally.
pub fn note_image_path(store: &Store, reference: &str) -> Option<String> {
    image_path(store, reference).filter(|p| p.is_file()).map(|p| p.to_string_lossy().into_owned())
}
