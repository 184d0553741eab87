//! Habits (issue 8): createHabitWithGoals, goal status, configuration patch, reordering and the
//! focus records of timers and backfills.

use crate::ffi::{not_implemented, Result};
use crate::store::Store;

pub fn create_habit_with_goals(_store: &Store, _habit_json: &str, _goals_json: &str) -> Result<String> {
    Err(not_implemented("createHabitWithGoals"))
}

pub fn draft_habit_goal_status(_store: &Store, _goal_json: &str, _context_json: &str) -> Result<String> {
    Err(not_implemented("draftHabitGoalStatus"))
}

pub fn goal_status(_store: &Store, _goal_id: &str, _context_json: &str) -> Result<String> {
    Err(not_implemented("goalStatus"))
}

pub fn patch_habit_configuration(_store: &Store, _habit_id: &str, _patch_json: &str) -> Result<()> {
    Err(not_implemented("patchHabitConfiguration"))
}

pub fn reorder_habits(_store: &Store, _ordered_json: &str, _expected_json: &str) -> Result<()> {
    Err(not_implemented("reorderHabits"))
}

pub fn save_focus_backfill(_store: &Store, _request_json: &str) -> Result<String> {
    Err(not_implemented("saveFocusBackfill"))
}

pub fn save_habit_timer(_store: &Store, _records_json: &str) -> Result<()> {
    Err(not_implemented("saveHabitTimer"))
}
