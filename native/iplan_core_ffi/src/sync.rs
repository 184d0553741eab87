//! The sync side of a space's core: the outbox of local changes, the receipts of a push, remote
//! changes and conflicts.
//!
//! A record's local version is a hash of its stored row (0 = the row does not exist). The store's
//! private table "sync" keeps, per record, the base it was last synced at: `[server revision, local
//! version]`. A record is pending when its local version differs from its base's, so every write of
//! every module shows up in the outbox without being logged. The table also holds the pull cursor,
//! the open conflicts (the cloud's copy per record) and the rejected versions:
//! `{"cursor": n, "base": {"kind/id": [rev, ver]}, "conflicts": {"kind/id": remote}, "rejected": {"kind/id": ver}}`.
//!
//! Records cross to the cloud as `{entity_type, entity_id, local_version, base_revision, deleted,
//! payload}`; the payload is the row in the cloud's camelCase schema, without its id.

use crate::ffi::{invalid, CoreFailure, Result};
use crate::store::{self, Data, Kind, Store, KINDS};
use serde_json::{json, Map, Value};

const TABLE: &str = "sync";

/// Local fields whose cloud names are not plain camelCase.
const RENAMES: &[(&str, &str)] = &[
    ("description", "desc"),
    ("sort_order", "order"),
    ("is_enable_focus_function", "isFocusEnabled"),
    ("is_enable_check_in_function", "isCheckInEnabled"),
    ("is_enable_custom_metric_function", "isCustomMetricEnabled"),
    ("background_color_rgb", "backgroundColor"),
    ("card_theme_raw_value", "cardTheme"),
    ("countdown_mode_raw_value", "countdownMode"),
];

/// Goal fields that the cloud nests as period / participation / requirement.
const NESTED: &[(&str, &str, &str)] = &[
    ("period_mode", "period", "mode"),
    ("start_date", "period", "startDate"),
    ("end_date", "period", "endDate"),
    ("participation_mode", "participation", "mode"),
    ("weekdays_json", "participation", "weekdays"),
    ("requirement_mode", "requirement", "mode"),
    ("target_count", "requirement", "count"),
    ("requirement_scope", "requirement", "scope"),
];

fn cloud_name(field: &str) -> String {
    if let Some(&(_, name)) = RENAMES.iter().find(|r| r.0 == field) {
        return name.into();
    }
    let mut parts = field.split('_');
    let mut out = parts.next().unwrap_or_default().to_string();
    for part in parts {
        let mut chars = part.chars();
        out.extend(chars.next().map(|c| c.to_ascii_uppercase()));
        out.push_str(chars.as_str());
    }
    out
}

/// The row in the cloud's schema.
pub fn to_cloud(k: &Kind, row: &Map<String, Value>) -> Value {
    let mut out = json!({});
    for &(field, _, _) in k.fields.iter().filter(|f| f.0 != k.id_key) {
        let value = row.get(field).cloned().unwrap_or(Value::Null);
        match NESTED.iter().find(|n| n.0 == field) {
            Some(&(_, group, name)) => out[group][name] = value,
            None => out[cloud_name(field)] = value,
        }
    }
    out
}

/// A cloud payload as a local row; fields it lacks take the kind's defaults.
pub fn from_cloud(k: &Kind, id: &str, payload: &Value) -> Result<Map<String, Value>> {
    let mut row = store::new_entity(k.wire)?;
    for &(field, _, _) in k.fields {
        let value = match NESTED.iter().find(|n| n.0 == field) {
            Some(&(_, group, name)) => payload.get(group).and_then(|g| g.get(name)),
            None => payload.get(cloud_name(field)),
        };
        if let Some(value) = value {
            row.insert(field.into(), value.clone());
        }
    }
    row.insert(k.id_key.into(), id.into());
    Ok(row)
}

/// The local version of a row: a 63-bit FNV-1a hash of its JSON, never 0.
pub fn version(row: &Map<String, Value>) -> i64 {
    let text = serde_json::to_string(row).unwrap_or_default();
    let hash = text.bytes().fold(0xcbf29ce484222325u64, |h, b| (h ^ b as u64).wrapping_mul(0x100000001b3));
    ((hash >> 1) as i64).max(1)
}

fn current(d: &Data, wire: &str, id: &str) -> i64 {
    d.get(wire, id).map_or(0, version)
}

fn state(d: &Data) -> Value {
    d.table(TABLE).filter(|t| t.is_object()).cloned().unwrap_or_else(|| json!({}))
}

/// The base `(server revision, local version)` of a record; `(0, 0)` if it was never synced.
fn base(st: &Value, key: &str) -> (i64, i64) {
    let b = &st["base"][key];
    (b[0].as_i64().unwrap_or(0), b[1].as_i64().unwrap_or(0))
}

fn split_key(key: &str) -> Option<(&'static Kind, &str)> {
    let (wire, id) = key.split_once('/')?;
    Some((store::kind(wire).ok()?, id))
}

fn record(k: &Kind, id: &str, ver: i64, base_revision: i64, row: Option<&Map<String, Value>>) -> Value {
    json!({"entity_type": k.wire, "entity_id": id, "local_version": ver, "base_revision": base_revision,
        "deleted": row.is_none(), "payload": row.map(|r| to_cloud(k, r))})
}

/// Every pending record not held back by an open conflict or a rejection of the same version:
/// changed rows in kind order (parents first), then deletions.
fn outbox(d: &Data, st: &Value) -> Vec<Value> {
    let held = |key: &str, ver: i64| st["conflicts"].get(key).is_some() || st["rejected"][key].as_i64() == Some(ver);
    let mut out = Vec::new();
    for k in KINDS.iter() {
        for row in d.list(k.wire) {
            let id = row[k.id_key].as_str().unwrap_or_default();
            let (key, ver) = (format!("{}/{id}", k.wire), version(row));
            let (rev, base_ver) = base(st, &key);
            if base_ver != ver && !held(&key, ver) {
                out.push(record(k, id, ver, rev, Some(row)));
            }
        }
    }
    for (key, b) in st["base"].as_object().into_iter().flatten() {
        if let Some((k, id)) = split_key(key) {
            if b[1].as_i64() != Some(0) && d.get(k.wire, id).is_none() && !held(key, 0) {
                out.push(record(k, id, 0, b[0].as_i64().unwrap_or(0), None));
            }
        }
    }
    out
}

/// Up to `limit` pending records (JSON array). Nothing is marked: a record stays pending until
/// a receipt for its current version comes back, so a change made meanwhile is sent again.
pub fn freeze_outbox(store: &Store, limit: u32) -> Result<String> {
    Ok(store.read(|d| Value::Array(outbox(d, &state(d)).into_iter().take(limit as usize).collect()).to_string()))
}

/// One record as the cloud would get it, with `pending` telling whether it waits for upload.
pub fn sync_record(store: &Store, wire: &str, id: &str) -> Result<String> {
    let k = store::kind(wire)?;
    Ok(store.read(|d| {
        let st = state(d);
        let (rev, base_ver) = base(&st, &format!("{wire}/{id}"));
        let mut r = record(k, id, current(d, wire, id), rev, d.get(wire, id));
        r["pending"] = json!(base_ver != current(d, wire, id));
        r.to_string()
    }))
}

/// `{"cursor", "pending", "rejected", "conflicts": [CloudConflict…]}` for the CloudState.
pub fn sync_snapshot(store: &Store) -> Result<String> {
    Ok(store.read(|d| {
        let st = state(d);
        let conflicts: Vec<Value> = st["conflicts"].as_object().into_iter().flatten().filter_map(|(key, remote)| {
            let (k, id) = split_key(key)?;
            let row = d.get(k.wire, id);
            Some(json!({"entity_type": k.wire, "entity_id": id, "local_version": current(d, k.wire, id),
                "payload": row.map(|r| to_cloud(k, r)), "conflict": remote}))
        }).collect();
        json!({"cursor": st["cursor"].as_i64().unwrap_or(0), "pending": outbox(d, &st).len(),
            "rejected": st["rejected"].as_object().map_or(0, |r| r.len()), "conflicts": conflicts}).to_string()
    }))
}

/// The pull cursor: the server revision this space has seen everything up to.
pub fn cursor(store: &Store) -> i64 {
    store.read(|d| state(d)["cursor"].as_i64().unwrap_or(0))
}

/// Puts the cloud's copy in place (None = deleted) and makes it the record's base.
fn apply(d: &mut Data, st: &mut Value, k: &Kind, id: &str, rev: i64, row: Option<Map<String, Value>>) -> Result<()> {
    match row {
        Some(row) => d.put(k.wire, row)?,
        None => drop(d.remove(k.wire, id)),
    }
    st["base"][format!("{}/{id}", k.wire)] = json!([rev, current(d, k.wire, id)]);
    Ok(())
}

fn forget(st: &mut Value, key: &str) {
    for table in ["conflicts", "rejected"] {
        if let Some(t) = st[table].as_object_mut() {
            t.remove(key);
        }
    }
}

/// Applies the answer to a push and pull:
/// `{"receipts": [{entity_type, entity_id, local_version, status: accepted|conflict|rejected, revision?, remote?}],
///   "changes": [{entity_type, entity_id, revision, deleted, payload}], "cursor": n}`.
/// A remote change replaces a record that has no pending local change; one that meets a pending
/// change of other content becomes a conflict.
pub fn acknowledge(store: &Store, receipts_json: &str) -> Result<()> {
    let answer: Value = serde_json::from_str(receipts_json)?;
    store.write(|d| {
        let mut st = state(d);
        for r in answer["receipts"].as_array().into_iter().flatten() {
            let key = format!("{}/{}", r["entity_type"].as_str().unwrap_or_default(), r["entity_id"].as_str().unwrap_or_default());
            let ver = r["local_version"].as_i64().unwrap_or(0);
            match r["status"].as_str() {
                Some("accepted") => {
                    st["base"][&key] = json!([r["revision"].as_i64().unwrap_or(0), ver]);
                    forget(&mut st, &key);
                }
                Some("conflict") => st["conflicts"][&key] = r["remote"].clone(),
                _ => st["rejected"][&key] = json!(ver),
            }
        }
        for change in answer["changes"].as_array().into_iter().flatten() {
            let (Ok(k), Some(id), Some(rev)) = (store::kind(change["entity_type"].as_str().unwrap_or_default()), change["entity_id"].as_str(), change["revision"].as_i64())
            else {
                continue;
            };
            let key = format!("{}/{id}", k.wire);
            let (base_rev, base_ver) = base(&st, &key);
            let deleted = change["deleted"].as_bool().unwrap_or(false);
            let Ok(row) = (if deleted { Ok(None) } else { from_cloud(k, id, &change["payload"]).map(Some) }) else { continue };
            let ver = current(d, k.wire, id);
            if base_rev >= rev {
                continue;
            } else if ver == row.as_ref().map_or(0, version) {
                st["base"][&key] = json!([rev, ver]);
                forget(&mut st, &key);
            } else if ver != base_ver {
                st["conflicts"][&key] = json!({"serverRevision": rev, "deleted": deleted, "payload": change["payload"]});
            } else if apply(d, &mut st, k, id, rev, row).is_err() {
                st["rejected"][&key] = json!(ver); // a cloud copy this core cannot store
            }
        }
        if let Some(cursor) = answer["cursor"].as_i64() {
            st["cursor"] = json!(cursor.max(st["cursor"].as_i64().unwrap_or(0)));
        }
        *d.table_mut(TABLE) = st;
        Ok(())
    })
}

/// Settles a conflict listed by sync_snapshot: keep_local sends the local version again on top of
/// the cloud's revision; otherwise the cloud's copy replaces the local one.
pub fn resolve_sync_conflict(store: &Store, wire: &str, id: &str, local_version: i64, remote_revision: i64, keep_local: bool) -> Result<()> {
    let k = store::kind(wire)?;
    let key = format!("{wire}/{id}");
    store.write(|d| {
        let mut st = state(d);
        let remote = st["conflicts"].get(&key).cloned().ok_or_else(|| CoreFailure::Conflict("冲突已变化".into()))?;
        if remote["serverRevision"].as_i64() != Some(remote_revision) || current(d, wire, id) != local_version {
            return Err(CoreFailure::Conflict("冲突已变化".into()));
        }
        if keep_local {
            st["base"][&key] = json!([remote_revision, -1]); // -1 matches no version: pending
        } else {
            let row = match remote["deleted"].as_bool() {
                Some(true) => None,
                _ => Some(from_cloud(k, id, &remote["payload"]).map_err(|e| invalid(e.message().to_string()))?),
            };
            apply(d, &mut st, k, id, remote_revision, row)?;
        }
        forget(&mut st, &key);
        *d.table_mut(TABLE) = st;
        Ok(())
    })
}

/// Copies every row of `from` into `into` as local changes of `into` (ids kept); a row the
/// target holds with other content is kept there when keep_existing. Returns the number of such
/// differing rows.
pub fn merge_rows(from: &Store, into: &Store, keep_existing: bool, dry_run: bool) -> Result<usize> {
    let rows: Vec<(&str, Map<String, Value>)> =
        from.read(|d| KINDS.iter().flat_map(|k| d.list(k.wire).into_iter().map(move |r| (k.wire, r.clone()))).collect());
    into.write(|d| {
        let mut differing = 0;
        for (wire, row) in rows {
            let id = row[store::kind(wire)?.id_key].as_str().unwrap_or_default().to_string();
            let existing = d.get(wire, &id).cloned();
            differing += existing.as_ref().is_some_and(|e| *e != row) as usize;
            if !dry_run && existing.as_ref() != Some(&row) && !(existing.is_some() && keep_existing) {
                d.put(wire, row)?;
            }
        }
        Ok(differing)
    })
}
