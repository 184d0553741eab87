//! CoreService: the local core of one data space. Its exports decode the FFI arguments and call
//! the store (generic CRUD, snapshot, revision) or the feature modules.

use crate::ffi::*;
use crate::store::{self, Store};
use crate::{habits, images, layout, notes, sync, tasks};
use serde_json::{Map, Value};
use std::path::Path;
use std::sync::Arc;

/// Kotlin refuses a core with another API version.
pub const API_VERSION: u32 = 5;

pub struct CoreService {
    pub store: Arc<Store>,
}

impl CoreService {
    /// Opens the space `{"id", "owner", "label"}` under `root`.
    pub fn open(root: &str, space_json: &str) -> Result<Arc<CoreService>> {
        let space: Value = serde_json::from_str(space_json)?;
        Self::open_space(Path::new(root), space["id"].as_str().unwrap_or_default())
    }

    /// The store of a space lives in `<root>/spaces/<space id>/`.
    pub fn open_space(root: &Path, space_id: &str) -> Result<Arc<CoreService>> {
        if space_id.is_empty() || space_id.contains(['/', '\\']) || space_id.starts_with('.') {
            return Err(invalid("数据空间编号无效"));
        }
        Ok(Arc::new(CoreService { store: Store::open(&root.join("spaces").join(space_id))? }))
    }

    pub fn create(&self, entity_json: &str) -> Result<String> {
        let (kind, data) = parse_entity(entity_json)?;
        if kind == "habit_goal" {
            habits::check_goal(&data)?;
        }
        let row = self.store.write(|d| d.create(&kind, data))?;
        Ok(store::envelope(&kind, &row).to_string())
    }

    pub fn update(&self, entity_json: &str) -> Result<String> {
        let (kind, data) = parse_entity(entity_json)?;
        if kind == "habit_goal" {
            habits::check_goal(&data)?;
        }
        let row = self.store.write(|d| d.update(&kind, data))?;
        Ok(store::envelope(&kind, &row).to_string())
    }

    /// The entity's envelope, or the text `null` when it does not exist.
    pub fn get(&self, kind: &str, id: &str) -> Result<String> {
        store::kind(kind)?;
        Ok(self.store.read(|d| d.get(kind, id).map_or("null".into(), |row| store::envelope(kind, row).to_string())))
    }

    /// Envelopes in snapshot order; the query may hold `limit`.
    pub fn list(&self, kind: &str, query_json: &str) -> Result<String> {
        store::kind(kind)?;
        let query: Value = serde_json::from_str(query_json)?;
        let limit = query["limit"].as_u64().map_or(usize::MAX, |n| n as usize);
        Ok(self.store.read(|d| {
            Value::Array(d.list(kind).into_iter().take(limit).map(|row| store::envelope(kind, row)).collect()).to_string()
        }))
    }

    pub fn delete(&self, kind: &str, id: &str) -> Result<()> {
        self.store.write(|d| d.delete(kind, id)).map(drop)
    }

    pub fn new_entity(&self, kind: &str) -> Result<String> {
        Ok(store::envelope(kind, &store::new_entity(kind)?).to_string())
    }

    /// The default planner (and so its inbox list) of a space that has none yet.
    pub fn initialize_local_data(&self, default_planner_name: &str) -> Result<()> {
        self.store.write(|d| {
            if d.list("project").is_empty() {
                let mut project = store::new_entity("project")?;
                project.insert("name".into(), default_planner_name.into());
                d.create("project", project)?;
            }
            Ok(())
        })
    }
}

/// `{"kind": wire, "data": {…}}`
fn parse_entity(json: &str) -> Result<(String, Map<String, Value>)> {
    let mut entity: Value = serde_json::from_str(json)?;
    match (entity["kind"].as_str().map(str::to_string), entity.get_mut("data").map(Value::take)) {
        (Some(kind), Some(Value::Object(data))) => Ok((kind, data)),
        _ => Err(invalid("数据格式错误：需要 kind 和 data")),
    }
}

mod exports {
    use super::*;

    macro_rules! export {
        ($name:ident($($arg:ident: $ty:ty),*) -> $ret:ty, |$c:ident| $body:expr) => {
            method!("uniffi_iplan_core_ffi_fn_method_coreservice_", CoreService, $name($($arg: $ty),*) -> $ret, |$c| $body);
        };
    }

    object_handles!(CoreService, "uniffi_iplan_core_ffi_fn_clone_coreservice", "uniffi_iplan_core_ffi_fn_free_coreservice");

    #[no_mangle]
    pub extern "C" fn uniffi_iplan_core_ffi_fn_constructor_coreservice_open(root: RustBuffer, space: RustBuffer, status: *mut RustCallStatus) -> u64 {
        call(status, || CoreService::open(&string(root), &string(space)).map(into_handle))
    }

    #[no_mangle]
    pub extern "C" fn uniffi_iplan_core_ffi_fn_func_calendar_layout_week(request: RustBuffer, status: *mut RustCallStatus) -> RustBuffer {
        call(status, || layout::calendar_layout_week(&string(request)).map(out))
    }

    #[no_mangle]
    pub extern "C" fn uniffi_iplan_core_ffi_fn_func_task_list_groups(tasks_json: RustBuffer, lists: RustBuffer, request: RustBuffer, status: *mut RustCallStatus) -> RustBuffer {
        call(status, || tasks::task_list_groups(&string(tasks_json), &string(lists), &string(request)).map(out))
    }

    type RB = RustBuffer;

    export!(api_version() -> u32, |_c| Ok(API_VERSION));
    export!(schema_version() -> i64, |_c| Ok(store::SCHEMA_VERSION));
    export!(revision() -> u64, |c| Ok(c.store.revision()));
    export!(data_snapshot() -> RB, |c| Ok(out(c.store.read(|d| d.snapshot_json()))));
    export!(create(entity: RB) -> RB, |c| c.create(&string(entity)).map(out));
    export!(update(entity: RB) -> RB, |c| c.update(&string(entity)).map(out));
    export!(get(kind: RB, id: RB) -> RB, |c| c.get(&string(kind), &string(id)).map(out));
    export!(list(kind: RB, query: RB) -> RB, |c| c.list(&string(kind), &string(query)).map(out));
    export!(delete(kind: RB, id: RB) -> (), |c| c.delete(&string(kind), &string(id)));
    export!(new_entity(kind: RB) -> RB, |c| c.new_entity(&string(kind)).map(out));
    export!(initialize_local_data(name: RB) -> (), |c| c.initialize_local_data(&string(name)));

    // issue 7: tasks, plans, lists
    export!(save_task(task: RB, subtasks: RB, is_new: i8) -> RB, |c| tasks::save_task(&c.store, &string(task), &string(subtasks), is_new != 0).map(out));
    export!(set_task_completion(task_id: RB, finished: i8) -> RB, |c| tasks::set_task_completion(&c.store, &string(task_id), finished != 0).map(out));
    export!(mutate_tasks(ids: RB, action: RB) -> (), |c| tasks::mutate_tasks(&c.store, &string(ids), &string(action)));
    export!(reorder_task(drop_json: RB) -> (), |c| tasks::reorder_task(&c.store, &string(drop_json)));
    export!(schedule_task(task_id: RB, start: RB, time_zone: RB) -> RB, |c| {
        let (task_id, start) = (string(task_id), opt_f64(start));
        tasks::schedule_task(&c.store, &task_id, start?, &string(time_zone)).map(out)
    });
    export!(create_plan(project_id: RB, name: RB, start: f64, end: f64) -> RB, |c| tasks::create_plan(&c.store, &string(project_id), &string(name), start, end).map(out));
    export!(create_calendar_plan(project_id: RB, base_name: RB, color: i64, start: f64, end: f64) -> RB, |c| {
        tasks::create_calendar_plan(&c.store, &string(project_id), &string(base_name), color, start, end).map(out)
    });
    export!(save_plan(plan: RB, name: RB) -> RB, |c| tasks::save_plan(&c.store, &string(plan), &string(name)).map(out));
    export!(schedule_plan(list_id: RB, plan_id: RB, start: f64, end: f64) -> RB, |c| {
        let (list_id, plan_id) = (string(list_id), opt_string(plan_id));
        tasks::schedule_plan(&c.store, &list_id, plan_id?, start, end).map(out)
    });
    export!(save_list_name(list_id: RB, project_id: RB, name: RB, color: RB) -> RB, |c| {
        let (list_id, project_id, name, color) = (opt_string(list_id), string(project_id), string(name), opt_i64(color));
        tasks::save_list_name(&c.store, list_id?, &project_id, &name, color?).map(out)
    });
    export!(delete_plan_and_tasks(plan_id: RB) -> (), |c| tasks::delete_plan_and_tasks(&c.store, &string(plan_id)));

    // issue 8: habits
    export!(create_habit_with_goals(habit: RB, goals: RB) -> RB, |c| habits::create_habit_with_goals(&c.store, &string(habit), &string(goals)).map(out));
    export!(draft_habit_goal_status(goal: RB, context: RB) -> RB, |c| habits::draft_habit_goal_status(&c.store, &string(goal), &string(context)).map(out));
    export!(goal_status(goal_id: RB, context: RB) -> RB, |c| habits::goal_status(&c.store, &string(goal_id), &string(context)).map(out));
    export!(patch_habit_configuration(habit_id: RB, patch: RB) -> (), |c| habits::patch_habit_configuration(&c.store, &string(habit_id), &string(patch)));
    export!(reorder_habits(ordered: RB, expected: RB) -> (), |c| habits::reorder_habits(&c.store, &string(ordered), &string(expected)));
    export!(save_focus_backfill(request: RB) -> RB, |c| habits::save_focus_backfill(&c.store, &string(request)).map(out));
    export!(save_habit_timer(records: RB) -> (), |c| habits::save_habit_timer(&c.store, &string(records)));

    // issue 9: notes
    export!(create_note_category(name: RB, note_id: RB) -> RB, |c| {
        let (name, note_id) = (string(name), opt_string(note_id));
        notes::create_note_category(&c.store, &name, note_id?).map(out)
    });
    export!(edit_note_metadata(note_id: RB, edit: RB) -> (), |c| notes::edit_note_metadata(&c.store, &string(note_id), &string(edit)));
    export!(save_note(note_id: RB, content: RB, plain_text: RB, day_key: RB, is_auto_save: i8) -> RB, |c| {
        notes::save_note(&c.store, &string(note_id), &string(content), &string(plain_text), &string(day_key), is_auto_save != 0).map(out)
    });
    export!(save_note_document(note: RB, is_new: i8, content: RB, plain_text: RB, day_key: RB) -> RB, |c| {
        notes::save_note_document(&c.store, &string(note), is_new != 0, &string(content), &string(plain_text), &string(day_key)).map(out)
    });
    export!(save_note_editor_document(note: RB, is_new: i8, revision: RB, content: RB, plain_text: RB, day_key: RB) -> RB, |c| {
        let (note, revision, content, plain_text, day_key) = (string(note), string(revision), string(content), string(plain_text), string(day_key));
        notes::save_note_editor_document(&c.store, &note, is_new != 0, &revision, &content, &plain_text, &day_key).map(out)
    });
    export!(save_checked_note_document(note: RB, is_new: i8, expected_latest: RB, content: RB, plain_text: RB, day_key: RB) -> RB, |c| {
        let (note, expected_latest, content, plain_text, day_key) = (string(note), opt_string(expected_latest), string(content), string(plain_text), string(day_key));
        notes::save_checked_note_document(&c.store, &note, is_new != 0, expected_latest?, &content, &plain_text, &day_key).map(out)
    });

    // note images
    export!(import_note_image(path: RB, media_type: RB, device_name: RB) -> RB, |c| {
        images::import_note_image(&c.store, &string(path), &string(media_type), &string(device_name)).map(out)
    });
    export!(note_image_path(reference: RB) -> RB, |c| Ok(out_opt(images::note_image_path(&c.store, &string(reference)))));

    // sync
    export!(acknowledge(receipts: RB) -> (), |c| sync::acknowledge(&c.store, &string(receipts)));
    export!(freeze_outbox(limit: u32) -> RB, |c| sync::freeze_outbox(&c.store, limit).map(out));
    export!(sync_record(kind: RB, id: RB) -> RB, |c| sync::sync_record(&c.store, &string(kind), &string(id)).map(out));
    export!(sync_snapshot() -> RB, |c| sync::sync_snapshot(&c.store).map(out));
    export!(resolve_sync_conflict(kind: RB, id: RB, local_version: i64, remote_revision: i64, keep_local: i8) -> (), |c| {
        sync::resolve_sync_conflict(&c.store, &string(kind), &string(id), local_version, remote_revision, keep_local != 0)
    });
}
