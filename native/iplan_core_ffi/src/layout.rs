//! The calendar week-row layout engine (calendarLayoutWeek); pure.

use crate::ffi::{not_implemented, Result};

pub fn calendar_layout_week(_request_json: &str) -> Result<String> {
    Err(not_implemented("calendarLayoutWeek"))
}
