//! Habits (issue 8): createHabitWithGoals, goal status, configuration patch, reordering and the
//! focus records of timers and backfills. Deleting a habit is the store's generic delete, which
//! cascades to its goals, check-ins, metrics (and their records) and focus records.

use crate::ffi::{invalid, CoreFailure, Result};
use crate::store::{self, Data, Store};
use crate::tasks::{self, Zone};
use serde_json::{json, Map, Value};
use std::collections::HashMap;


type Row = Map<String, Value>;

fn object(value: Value) -> Result<Row> {
    match value {
        Value::Object(m) => Ok(m),
        _ => Err(invalid("数据格式错误：需要一个对象")),
    }
}

fn objects(json: &str) -> Result<Vec<Row>> {
    serde_json::from_str::<Vec<Value>>(json)?.into_iter().map(object).collect()
}

fn text<'a>(row: &'a Row, key: &str) -> &'a str {
    row.get(key).and_then(Value::as_str).unwrap_or_default()
}

/// The habit and its draft goals (each pointed at the new habit), in one transaction.
pub fn create_habit_with_goals(store: &Store, habit_json: &str, goals_json: &str) -> Result<String> {
    let (habit, goals) = (object(serde_json::from_str(habit_json)?)?, objects(goals_json)?);
    for goal in &goals {
        Goal::parse(goal)?;
    }
    store.write(|d| {
        let habit = d.create("habit", habit)?;
        for mut goal in goals {
            goal.insert("habit_id".into(), habit["uuid"].clone());
            d.create("habit_goal", goal)?;
        }
        Ok(store::envelope("habit", &habit).to_string())
    })
}

/// The checks of a goal saved through the generic create and update.
pub fn check_goal(goal: &Row) -> Result<()> {
    Goal::parse(goal).map(|_| ())
}

/// Title, colour and the section flags of a stored habit; `{}` changes nothing.
pub fn patch_habit_configuration(store: &Store, habit_id: &str, patch_json: &str) -> Result<()> {
    const KEYS: [&str; 5] =
        ["title", "color", "is_enable_check_in_function", "is_enable_focus_function", "is_enable_custom_metric_function"];
    let patch = object(serde_json::from_str(patch_json)?)?;
    if let Some(key) = patch.keys().find(|k| !KEYS.contains(&k.as_str())) {
        return Err(invalid(format!("无法修改记录的字段 {key}")));
    }
    if patch.is_empty() {
        return Ok(());
    }
    store.write(|d| {
        let mut habit = d.get("habit", habit_id).cloned().ok_or_else(|| CoreFailure::NotFound("这条记录已被删除。".into()))?;
        habit.extend(patch);
        d.update("habit", habit).map(drop)
    })
}

/// Renumbers the habits in `ordered` if the shown order (`expected`) is still the current one.
pub fn reorder_habits(store: &Store, ordered_json: &str, expected_json: &str) -> Result<()> {
    let ordered: Vec<String> = serde_json::from_str(ordered_json)?;
    let expected: Vec<String> = serde_json::from_str(expected_json)?;
    store.write(|d| {
        // the order of the habit list: not archived, by sort_order then id
        let mut habits: Vec<&Row> = d.list("habit");
        habits.sort_by_key(|h| (h["sort_order"].as_i64().unwrap_or(0), text(h, "uuid").to_string()));
        let (archived, shown): (Vec<&Row>, Vec<&Row>) = habits.into_iter().partition(|h| h["is_archived"] == true);
        let current: Vec<String> = shown.iter().map(|h| text(h, "uuid").to_string()).collect();
        if current != expected {
            return Err(CoreFailure::Conflict("记录已变化，请重试".into()));
        }
        let mut sorted = ordered.clone();
        sorted.sort();
        let mut same = current.clone();
        same.sort();
        if sorted != same {
            return Err(invalid("新的顺序与记录不符"));
        }
        let rest = archived.iter().map(|h| text(h, "uuid").to_string());
        let order: Vec<String> = ordered.into_iter().chain(rest).collect();
        for (i, id) in order.iter().enumerate() {
            let mut habit = d.get("habit", id).cloned().unwrap_or_default();
            if habit["sort_order"].as_i64() != Some(i as i64) {
                habit.insert("sort_order".into(), json!(i));
                d.put("habit", habit)?;
            }
        }
        Ok(())
    })
}

/// Upserts the day-split segments of a stopped timer by uuid: a retry with the same records
/// changes nothing. Segments of a habit deleted meanwhile are dropped.
pub fn save_habit_timer(store: &Store, records_json: &str) -> Result<()> {
    let records = objects(records_json)?;
    store.write(|d| {
        for record in records {
            if d.get("habit", text(&record, "habit_id")).is_none() || d.get("focus_record", text(&record, "uuid")) == Some(&record) {
                continue;
            }
            d.put("focus_record", record)?;
        }
        Ok(())
    })
}

/// Creates (or edits `original`) a focus record over [start_at, end_at) and overwrites the
/// overlapping records the user confirmed: covered ones go, the others keep what lies outside.
/// Returns the record's id.
pub fn save_focus_backfill(store: &Store, request_json: &str) -> Result<String> {
    let request = object(serde_json::from_str(request_json)?)?;
    let habit_id = text(&request, "habit_id").to_string();
    let (start, end) = match (request.get("start_at").and_then(Value::as_f64), request.get("end_at").and_then(Value::as_f64)) {
        (Some(s), Some(e)) if s < e => (s, e),
        _ => return Err(invalid("专注的结束时间必须晚于开始时间")),
    };
    let original = match request.get("original") {
        Some(Value::Object(o)) => Some(o.clone()),
        _ => None,
    };
    let overlaps = objects(&request.get("confirmed_overlaps").map_or("[]".into(), Value::to_string))?;
    let stale = || CoreFailure::Conflict("专注记录已变化，请重试".into());
    store.write(|d| {
        if d.get("habit", &habit_id).is_none() {
            return Err(CoreFailure::NotFound("这条记录已被删除。".into()));
        }
        let mut record = match &original {
            Some(o) => d.get("focus_record", text(o, "uuid")).filter(|r| *r == o).cloned().ok_or_else(stale)?,
            None => store::new_entity("focus_record")?,
        };
        record.insert("habit_id".into(), json!(habit_id));
        record.insert("start_at".into(), json!(start));
        record.insert("duration".into(), json!(end - start));
        let id = text(&record, "uuid").to_string();
        for overlap in overlaps {
            let Some(stored) = d.get("focus_record", text(&overlap, "uuid")).filter(|r| text(r, "uuid") != id).cloned() else {
                continue;
            };
            if stored != overlap {
                return Err(stale());
            }
            let s = stored["start_at"].as_f64().unwrap_or(0.0);
            let e = s + stored["duration"].as_f64().unwrap_or(0.0);
            d.remove("focus_record", text(&stored, "uuid"));
            let pieces = [(s, start.min(e)), (end.max(s), e)].into_iter().filter(|(a, b)| a < b);
            for (i, (a, b)) in pieces.enumerate() {
                let mut piece = stored.clone();
                if i > 0 {
                    piece.insert("uuid".into(), json!(store::new_uuid()));
                }
                piece.insert("start_at".into(), json!(a));
                piece.insert("duration".into(), json!(b - a));
                d.put("focus_record", piece)?;
            }
        }
        d.put("focus_record", record)?;
        Ok(id)
    })
}

pub fn goal_status(store: &Store, goal_id: &str, context_json: &str) -> Result<String> {
    let context = object(serde_json::from_str(context_json)?)?;
    store.read(|d| {
        let goal = d.get("habit_goal", goal_id).ok_or_else(|| CoreFailure::NotFound("这个目标已被删除。".into()))?;
        Goal::parse(goal)?.status(d, &context)
    })
}

/// The status of an unsaved goal; fails with a user message when the goal is not valid.
pub fn draft_habit_goal_status(store: &Store, goal_json: &str, context_json: &str) -> Result<String> {
    let (goal, context) = (object(serde_json::from_str(goal_json)?)?, object(serde_json::from_str(context_json)?)?);
    let goal = Goal::parse(&goal)?;
    store.read(|d| goal.status(d, &context))
}

/// A validated goal; days are day numbers since 1970-01-01.
struct Goal {
    habit_id: String,
    range: Option<(i64, i64)>,
    weekdays: Vec<i64>, // ISO weekdays; empty = every day
    per_day: bool,
    scope: String, // cumulative: week, month or whole_range
    target: i64,
    created_at: f64,
}

impl Goal {
    fn parse(g: &Row) -> Result<Goal> {
        let date = |key: &str| g.get(key).and_then(Value::as_str).and_then(parse_day);
        let range = match text(g, "period_mode") {
            "unlimited" => None,
            "bounded" => match (date("start_date"), date("end_date")) {
                (Some(a), Some(b)) if a <= b => Some((a, b)),
                (Some(_), Some(_)) => return Err(invalid("结束日期不能早于开始日期")),
                _ => return Err(invalid("指定期限需要填写开始和结束日期（YYYY-MM-DD）")),
            },
            _ => return Err(invalid("请选择目标的有效期限")),
        };
        let weekdays = match text(g, "participation_mode") {
            "every_day" => Vec::new(),
            "weekdays" => {
                let days: Vec<i64> = g.get("weekdays_json").and_then(Value::as_array).into_iter().flatten().filter_map(Value::as_i64).collect();
                if days.iter().any(|d| !(1..=7).contains(d)) {
                    return Err(invalid("参与星期只能是 1（周一）到 7（周日）"));
                }
                days
            }
            _ => return Err(invalid("请选择目标的参与日期")),
        };
        let (per_day, scope) = match (text(g, "requirement_mode"), text(g, "requirement_scope")) {
            ("per_day", _) => (true, ""),
            ("cumulative", scope @ ("week" | "month" | "whole_range")) => (false, scope),
            ("cumulative", _) => return Err(invalid("周期累计需要选择累计周期")),
            _ => return Err(invalid("请选择目标的次数规则")),
        };
        let target = g.get("target_count").and_then(Value::as_i64).filter(|&t| t >= 1).ok_or_else(|| invalid("目标次数至少为 1"))?;
        let created_at = g.get("created_at").and_then(Value::as_f64).unwrap_or_else(store::now);
        Ok(Goal { habit_id: text(g, "habit_id").to_string(), range, weekdays, per_day, scope: scope.into(), target, created_at })
    }

    fn participates(&self, day: i64) -> bool {
        (self.weekdays.is_empty() || self.weekdays.contains(&weekday(day))) && self.range.is_none_or(|(a, b)| a <= day && day <= b)
    }

    /// `{lifecycle, today_participates, current, overall}` from the habit's check-ins, by local
    /// day of the context's time zone. Unlimited goals count from the day they were created.
    fn status(&self, d: &Data, context: &Row) -> Result<String> {
        let now = context.get("now").and_then(Value::as_f64).ok_or_else(|| invalid("缺少当前时间"))?;
        let zone = Zone::named(context.get("time_zone").and_then(Value::as_str).unwrap_or("UTC"));
        let week_start = context.get("week_start_day").and_then(Value::as_i64).filter(|w| (1..=7).contains(w)).unwrap_or(1);
        let today = zone.day(now);
        let mut counts: HashMap<i64, i64> = HashMap::new();
        for check_in in d.list("habit_check_in").into_iter().filter(|c| c["habit_id"].as_str() == Some(&self.habit_id)) {
            if let Some(t) = check_in["check_in_at"].as_f64() {
                *counts.entry(zone.day(t)).or_default() += 1;
            }
        }
        let count = |day: i64| counts.get(&day).copied().unwrap_or(0);
        let (first, last) = self.range.unwrap_or((zone.day(self.created_at).min(today), today));
        let part = |day: i64| self.participates(day);
        let sum = |a: i64, b: i64| (a..=b.min(today)).filter(|&x| part(x)).map(count).sum::<i64>();
        let progress = |completed: i64, required: i64, achieved: bool| json!({"completed": completed, "required": required, "achieved": achieved});
        let (current, overall) = if self.per_day {
            let required = if part(today) { self.target } else { 0 };
            let done = (first..=last.min(today)).filter(|&x| part(x) && count(x) >= self.target).count() as i64;
            let days = (first..=last).filter(|&x| part(x)).count() as i64;
            (progress(count(today), required, required > 0 && count(today) >= required), progress(done, days, done >= days))
        } else if self.scope == "whole_range" {
            let done = sum(first, last);
            (progress(done, self.target, done >= self.target), progress(done, self.target, done >= self.target))
        } else {
            let period = |day: i64| {
                if self.scope == "week" {
                    let start = day - (weekday(day) - week_start).rem_euclid(7);
                    (start, start + 6)
                } else {
                    // The first of the day's month, and the day before the first of the next (31 days on is in it).
                    let first_of = |day: i64| tasks::parse_day(&format!("{}01", &tasks::day_string(day)[..8])).unwrap_or(day);
                    (first_of(day), first_of(first_of(day) + 31) - 1)
                }
            };
            let (a, b) = period(today);
            let (a, b) = self.range.map_or((a, b), |(s, e)| (a.max(s), b.min(e)));
            let required = if (a..=b).any(part) { self.target } else { 0 };
            let current = progress(sum(a, b), required, required > 0 && sum(a, b) >= required);
            let (mut done, mut periods, mut day) = (0, 0, first);
            while day <= last {
                let (a, b) = period(day);
                let (a, b) = (a.max(first), b.min(last));
                if (a..=b).any(part) {
                    periods += 1;
                    done += (sum(a, b) >= self.target) as i64;
                }
                day = b + 1;
            }
            (current, progress(done, periods, done >= periods))
        };
        let achieved = overall["achieved"] == true;
        let lifecycle = match self.range {
            Some((start, _)) if today < start => "not_started",
            Some((_, end)) if today > end || achieved => if achieved { "completed" } else { "ended_incomplete" },
            _ => "in_progress",
        };
        Ok(json!({"lifecycle": lifecycle, "today_participates": part(today), "current": current, "overall": overall}).to_string())
    }
}

// ---- calendar days (day 0 = 1970-01-01) ----

/// ISO weekday, 1 = Monday … 7 = Sunday (1970-01-01 was a Thursday).
fn weekday(day: i64) -> i64 {
    (day + 3).rem_euclid(7) + 1
}

/// `YYYY-MM-DD` → day number, None unless it is a real date.
fn parse_day(s: &str) -> Option<i64> {
    tasks::parse_day(s).filter(|&day| s.len() == 10 && tasks::day_string(day) == s)
}

