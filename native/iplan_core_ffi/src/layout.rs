//! The calendar week-row layout engine (calendarLayoutWeek); pure.
//!
//! Integer units of the caller (64 per dp), origin at the row's top left, 7 day columns of
//! width/7. Items are placed in the order given (plans, the draft, per day the anniversary and
//! note blocks, tasks): plan and task bars cover their span's columns and go into the first lane
//! (rows of bar_height + vertical_gap from content_top) free on all of them; a block goes to the
//! first free height of its columns (a note may widen over up to max_note_lanes columns). What
//! does not end above content_bottom is left out; left-out plans and tasks count on each day.

use crate::ffi::{invalid, Result};
use serde_json::{json, Value};

pub fn calendar_layout_week(request_json: &str) -> Result<String> {
    let request: Value = serde_json::from_str(request_json)?;
    let metric = |key: &str| request["metrics"][key].as_i64().ok_or_else(|| invalid(format!("日历布局缺少 {key}")));
    let (width, top, bottom) = (metric("width")?, metric("content_top")?, metric("content_bottom")?);
    let (bar, inset, gap) = (metric("bar_height")?, metric("bar_inset")?, metric("vertical_gap")?);
    let (anniversary_gap, anniversary_inset) = (metric("anniversary_gap")?, metric("anniversary_inset")?);
    let (note_spacing, note_lanes) = (metric("note_spacing")?, metric("max_note_lanes")?.clamp(1, 7) as usize);
    let x = |column: f64| (column * width as f64 / 7.0).round() as i64;
    // per column: the vertical ranges taken
    let mut taken: [Vec<(i64, i64)>; 7] = Default::default();
    let mut items = Vec::new();
    let mut overflow = [[0; 2]; 7];
    for item in request["items"].as_array().into_iter().flatten() {
        let kind = item["kind"].as_str().unwrap_or_default();
        let (columns, left, right, height, margin, lanes) = match kind {
            "plan" | "task" => {
                let span = &item["span"];
                let Some((start, end)) = span["start"].as_f64().zip(span["end"].as_f64()) else { continue };
                let (start, end) = (start.clamp(0.0, 6.0), end.clamp(0.0, 7.0));
                let first = start.floor() as usize;
                let columns = first..(end.ceil() as usize).max(first + 1);
                let left = x(start) + if span["continues_before"] == true { 0 } else { inset };
                let right = x(end.max(start + 1.0)) - if span["continues_after"] == true { 0 } else { inset };
                (columns, left, right, bar, gap, true)
            }
            "anniversary" | "note" => {
                let Some(day) = item["day"].as_u64().filter(|&d| d < 7).map(|d| d as usize) else { continue };
                let height = item["height"].as_i64().unwrap_or(0);
                if kind == "anniversary" {
                    (day..day + 1, x(day as f64) + anniversary_inset, x(day as f64 + 1.0) - anniversary_inset, height, anniversary_gap, false)
                } else {
                    let most = note_lanes.min(7 - day);
                    let room = |n: usize| x((day + n) as f64) - x(day as f64) - 2 * note_spacing;
                    let wanted = item["width"].as_i64().unwrap_or(room(most)).min(room(most));
                    let n = (1..=most).find(|&n| room(n) >= wanted).unwrap_or(most);
                    let left = x(day as f64) + note_spacing;
                    (day..day + n, left, left + wanted, height, note_spacing, false)
                }
            }
            _ => continue,
        };
        let free = |y: i64| columns.clone().all(|c| taken[c].iter().all(|&(a, b)| b + margin <= y || y + height + margin <= a));
        // bars: lane tops; blocks: the top and just below each range taken in their columns
        let mut candidates: Vec<i64> = if lanes {
            (0..).map(|lane| top + lane * (bar + gap)).take_while(|y| y + bar <= bottom).collect()
        } else {
            std::iter::once(top).chain(columns.clone().flat_map(|c| taken[c].iter().map(|&(_, b)| b + margin))).collect()
        };
        candidates.sort_unstable();
        match candidates.into_iter().find(|&y| y + height <= bottom && free(y)) {
            Some(y) => {
                columns.for_each(|c| taken[c].push((y, y + height)));
                let rect = json!({"left": left, "top": y, "width": (right - left).max(0), "height": height});
                items.push(json!({"id": item["id"], "kind": kind, "rect": rect}));
            }
            None if lanes && item["state"] != "draft" => columns.for_each(|c| overflow[c][usize::from(kind == "task")] += 1),
            None => {}
        }
    }
    let overflow: Vec<Value> = overflow.iter().map(|[plans, tasks]| json!({"plans": plans, "tasks": tasks})).collect();
    Ok(json!({"items": items, "overflow_by_day": overflow}).to_string())
}
