//! Tasks, plans and lists (issue 7): saveTask, setTaskCompletion, mutateTasks, reorderTask,
//! scheduleTask, createPlan, createCalendarPlan, savePlan, schedulePlan, saveListName,
//! deletePlanAndTasks and the pure taskListGroups.

use crate::ffi::{not_implemented, Result};
use crate::store::Store;

pub fn save_task(_store: &Store, _task_json: &str, _subtasks_json: &str, _is_new: bool) -> Result<String> {
    Err(not_implemented("saveTask"))
}

pub fn set_task_completion(_store: &Store, _task_id: &str, _finished: bool) -> Result<String> {
    Err(not_implemented("setTaskCompletion"))
}

pub fn mutate_tasks(_store: &Store, _task_ids_json: &str, _action_json: &str) -> Result<()> {
    Err(not_implemented("mutateTasks"))
}

pub fn reorder_task(_store: &Store, _drop_json: &str) -> Result<()> {
    Err(not_implemented("reorderTask"))
}

pub fn schedule_task(_store: &Store, _task_id: &str, _start: Option<f64>, _time_zone: &str) -> Result<String> {
    Err(not_implemented("scheduleTask"))
}

pub fn create_plan(_store: &Store, _project_id: &str, _name: &str, _start: f64, _end: f64) -> Result<String> {
    Err(not_implemented("createPlan"))
}

pub fn create_calendar_plan(_store: &Store, _project_id: &str, _base_name: &str, _color: i64, _start: f64, _end: f64) -> Result<String> {
    Err(not_implemented("createCalendarPlan"))
}

pub fn save_plan(_store: &Store, _plan_json: &str, _name: &str) -> Result<String> {
    Err(not_implemented("savePlan"))
}

pub fn schedule_plan(_store: &Store, _list_id: &str, _plan_id: Option<String>, _start: f64, _end: f64) -> Result<String> {
    Err(not_implemented("schedulePlan"))
}

pub fn save_list_name(_store: &Store, _list_id: Option<String>, _project_id: &str, _name: &str, _color: Option<i64>) -> Result<String> {
    Err(not_implemented("saveListName"))
}

pub fn delete_plan_and_tasks(_store: &Store, _plan_id: &str) -> Result<()> {
    Err(not_implemented("deletePlanAndTasks"))
}

/// Pure: the display sections of a task list.
pub fn task_list_groups(_tasks_json: &str, _lists_json: &str, _request_json: &str) -> Result<String> {
    Err(not_implemented("taskListGroups"))
}
