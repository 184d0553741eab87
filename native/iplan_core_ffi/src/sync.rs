//! The sync side of a space's core (later issue): outbox, receipts, records and conflicts.

use crate::ffi::{not_implemented, Result};
use crate::store::Store;

pub fn acknowledge(_store: &Store, _receipts_json: &str) -> Result<()> {
    Err(not_implemented("acknowledge"))
}

pub fn freeze_outbox(_store: &Store, _limit: u32) -> Result<String> {
    Err(not_implemented("freezeOutbox"))
}

pub fn sync_record(_store: &Store, _entity_type: &str, _entity_id: &str) -> Result<String> {
    Err(not_implemented("syncRecord"))
}

pub fn sync_snapshot(_store: &Store) -> Result<String> {
    Err(not_implemented("syncSnapshot"))
}

pub fn resolve_sync_conflict(_store: &Store, _entity_type: &str, _entity_id: &str, _local_version: i64, _remote_revision: i64, _keep_local: bool) -> Result<()> {
    Err(not_implemented("resolveSyncConflict"))
}
