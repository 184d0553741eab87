//! Tasks, plans and lists (issue 7): saveTask, setTaskCompletion, mutateTasks, reorderTask,
//! scheduleTask, createPlan, createCalendarPlan, savePlan, schedulePlan, saveListName,
//! deletePlanAndTasks and the pure taskListGroups; plus the time zones and local days they use.

use crate::ffi::{invalid, CoreFailure, Result};
use crate::store::{self, now, Data, Store};
use serde_json::{json, Map, Value};
use std::collections::BTreeMap;
use std::sync::{Arc, Mutex};

type Row = Map<String, Value>;

/// Matched by the Kotlin side (CoreRepository.mutateTasks): a stale drop or sorting change.
fn stale() -> CoreFailure {
    CoreFailure::Conflict("任务已变化，请重试".into())
}

fn gone(what: &str) -> CoreFailure {
    CoreFailure::NotFound(format!("{what}已删除。"))
}

// ---- time zones and local days ------------------------------------------------------------

/// A time zone as UTC offsets in seconds: the one before the first transition, then (instant,
/// offset from then on). Java ids: IANA names from the system's TZif files (Debian's
/// /usr/share/zoneinfo or Android's tzdata bundle), or fixed offsets ("UTC", "+08:00", "GMT+8").
/// An id found nowhere counts as UTC.
pub(crate) struct Zone {
    first: i64,
    transitions: Vec<(i64, i64)>,
}

impl Zone {
    pub(crate) fn named(id: &str) -> Arc<Zone> {
        static CACHE: Mutex<Vec<(String, Arc<Zone>)>> = Mutex::new(Vec::new());
        let mut cache = CACHE.lock().unwrap_or_else(|e| e.into_inner());
        if let Some((_, zone)) = cache.iter().find(|(name, _)| name == id) {
            return zone.clone();
        }
        let fixed = |first| Zone { first, transitions: Vec::new() };
        let zone = Arc::new(fixed_offset(id).map(fixed).or_else(|| zoneinfo(id)).unwrap_or_else(|| fixed(0)));
        cache.push((id.to_string(), zone.clone()));
        zone
    }

    fn offset(&self, t: i64) -> i64 {
        match self.transitions.partition_point(|&(at, _)| at <= t) {
            0 => self.first,
            i => self.transitions[i - 1].1,
        }
    }

    /// The local epoch day of an instant (seconds truncated toward zero, as Kotlin does).
    pub(crate) fn day(&self, t: f64) -> i64 {
        let t = t as i64;
        (t + self.offset(t)).div_euclid(86_400)
    }

    /// The instant of the local midnight that starts an epoch day.
    pub(crate) fn midnight(&self, day: i64) -> f64 {
        let local = day * 86_400;
        (local - self.offset(local - self.offset(local))) as f64
    }
}

fn fixed_offset(id: &str) -> Option<i64> {
    let rest = ["UTC", "GMT", "UT", "Z"].iter().find_map(|p| id.strip_prefix(p)).unwrap_or(id);
    let (sign, digits) = match rest.as_bytes().first() {
        None => return Some(0),
        Some(b'+') => (1, &rest[1..]),
        Some(b'-') => (-1, &rest[1..]),
        _ => return None,
    };
    let parts: Vec<&str> = if digits.contains(':') { digits.split(':').collect() } else { digits.as_bytes().chunks(2).filter_map(|c| std::str::from_utf8(c).ok()).collect() };
    let nums: Vec<i64> = parts.iter().map(|p| p.parse().ok()).collect::<Option<_>>()?;
    (!nums.is_empty() && nums.len() <= 3 && nums[0] <= 18).then(|| sign * nums.iter().zip([3600, 60, 1]).map(|(n, s)| n * s).sum::<i64>())
}

fn zoneinfo(id: &str) -> Option<Zone> {
    if id.is_empty() || id.contains("..") {
        return None;
    }
    if let Ok(bytes) = std::fs::read(format!("/usr/share/zoneinfo/{id}")) {
        return tzif(&bytes);
    }
    // Android: one bundle; "tzdata<version>\0", index and data offsets, index rows of
    // name[40], offset (from the data offset), length, unused.
    for path in ["/apex/com.android.tzdata/etc/tz/tzdata", "/system/usr/share/zoneinfo/tzdata"] {
        let Ok(b) = std::fs::read(path) else { continue };
        let be = |i: usize| Some(u32::from_be_bytes(b.get(i..i + 4)?.try_into().ok()?) as usize);
        let (index, data) = (be(12)?, be(16)?);
        for row in (index..data).step_by(52) {
            if b.get(row..row + 40)?.split(|&c| c == 0).next() == Some(id.as_bytes()) {
                let at = data + be(row + 40)?;
                return tzif(b.get(at..at + be(row + 44)?)?);
            }
        }
    }
    None
}

/// Transitions of a TZif file (RFC 8536), from its 64-bit part when it has one.
fn tzif(b: &[u8]) -> Option<Zone> {
    let num = |i: usize, n: usize| {
        let s = b.get(i..i + n)?;
        Some(s.iter().fold(if s[0] & 0x80 != 0 { -1i64 } else { 0 }, |a, &x| a << 8 | x as i64))
    };
    let (mut at, mut size) = (0, 4);
    loop {
        if b.get(at..at + 4)? != b"TZif" {
            return None;
        }
        let count = |k: usize| num(at + 20 + 4 * k, 4).map(|v| v as usize);
        let (isut, isstd, leap, times, types, chars) = (count(0)?, count(1)?, count(2)?, count(3)?, count(4)?, count(5)?);
        let body = at + 44;
        if size == 4 && *b.get(at + 4)? >= b'2' {
            (at, size) = (body + times * 5 + types * 6 + chars + leap * 8 + isstd + isut, 8);
            continue;
        }
        let (index, info) = (body + times * size, body + times * size + times);
        let offset = |t: usize| num(info + 6 * t, 4);
        let transitions = (0..times).map(|i| Some((num(body + i * size, size)?, offset(*b.get(index + i)? as usize)?))).collect::<Option<_>>()?;
        return Some(Zone { first: offset(0)?, transitions });
    }
}

/// "YYYY-MM-DD" → epoch day.
pub(crate) fn parse_day(s: &str) -> Option<i64> {
    let mut parts = s.splitn(3, '-').map(|p| p.parse::<i64>().ok());
    let (y, m, d) = (parts.next()??, parts.next()??, parts.next()??);
    let y = if m <= 2 { y - 1 } else { y };
    let (era, yoe) = (y.div_euclid(400), y.rem_euclid(400));
    let doy = (153 * (m + if m > 2 { -3 } else { 9 }) + 2) / 5 + d - 1;
    Some(era * 146_097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719_468)
}

/// Epoch day → "YYYY-MM-DD".
pub(crate) fn day_string(day: i64) -> String {
    let z = day + 719_468;
    let (era, doe) = (z.div_euclid(146_097), z.rem_euclid(146_097));
    let yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365;
    let doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    let mp = (5 * doy + 2) / 153;
    let (d, m) = (doy - (153 * mp + 2) / 5 + 1, if mp < 10 { mp + 3 } else { mp - 9 });
    format!("{:04}-{m:02}-{d:02}", yoe + era * 400 + i64::from(m <= 2))
}

// ---- groups of a task list ----------------------------------------------------------------

/// A task's section; the derived order is the display order.
#[derive(Clone, Copy, PartialEq, Eq, PartialOrd, Ord)]
enum Group {
    Overdue,
    Day(i64),
    Unscheduled,
    Completed,
}

fn group_of(finished: bool, planned_at: Option<f64>, zone: &Zone, today: i64) -> Group {
    match planned_at.map(|t| zone.day(t)) {
        _ if finished => Group::Completed,
        None => Group::Unscheduled,
        Some(day) if day < today => Group::Overdue,
        Some(day) => Group::Day(day),
    }
}

/// Pure: the display sections of a task list (core-contract §4.2). Within a section: manual mode
/// by sort_order, automatic by priority then creation time; completed tasks latest first.
pub fn task_list_groups(tasks_json: &str, lists_json: &str, request_json: &str) -> Result<String> {
    let tasks: Vec<Value> = serde_json::from_str(tasks_json)?;
    let lists: Vec<Value> = serde_json::from_str(lists_json)?;
    let request: Value = serde_json::from_str(request_json)?;
    let zone = Zone::named(request["time_zone"].as_str().unwrap_or("UTC"));
    let today = request["today"].as_str().and_then(parse_day).ok_or_else(|| invalid("任务分组缺少今天的日期"))?;
    let scope = &request["scope"];
    let in_scope = |t: &Value| match scope["type"].as_str() {
        Some("list") => t["list_id"] == scope["id"],
        Some("inbox") => lists.iter().any(|l| {
            l["id"] == t["list_id"] && l["inbox"] == true && scope["planner_ids"].as_array().is_some_and(|p| p.contains(&l["planner_id"]))
        }),
        _ => true,
    };
    let completed_only = request["filter"] == "completed";
    let mut groups: BTreeMap<Group, Vec<&Value>> = BTreeMap::new();
    for task in tasks.iter().filter(|t| in_scope(t) && (!completed_only || t["finished"] == true)) {
        groups.entry(group_of(task["finished"] == true, task["planned_at"].as_f64(), &zone, today)).or_default().push(task);
    }
    let (manual, oldest_first) = (request["mode"] == "manual", request["oldest_first"] == true);
    let priority = |t: &Value| 3 - 2 * u8::from(t["important"] == true) - u8::from(t["urgent"] == true);
    let created = |t: &Value| t["created_at"].as_f64().map_or(f64::INFINITY, |c| if oldest_first { c } else { -c });
    let finished = |t: &Value| t["finished_at"].as_f64().map_or(f64::INFINITY, |f| -f);
    let out: Vec<Value> = groups
        .into_iter()
        .map(|(group, mut members)| {
            members.sort_by(|a, b| {
                let key = match group {
                    Group::Completed => finished(a).total_cmp(&finished(b)),
                    _ if manual => a["sort_order"].as_i64().cmp(&b["sort_order"].as_i64()),
                    _ => priority(a).cmp(&priority(b)).then(created(a).total_cmp(&created(b))),
                };
                key.then_with(|| a["id"].as_str().cmp(&b["id"].as_str()))
            });
            let ids: Vec<&Value> = members.iter().map(|t| &t["id"]).collect();
            match group {
                Group::Overdue => json!({"kind": "overdue", "task_ids": ids}),
                Group::Day(day) => json!({"kind": "date", "date": day_string(day), "task_ids": ids}),
                Group::Unscheduled => json!({"kind": "unscheduled", "task_ids": ids}),
                Group::Completed => json!({"kind": "completed", "task_ids": ids}),
            }
        })
        .collect();
    Ok(Value::Array(out).to_string())
}

// ---- tasks --------------------------------------------------------------------------------

fn object(json: &str) -> Result<Row> {
    match serde_json::from_str(json)? {
        Value::Object(row) => Ok(row),
        _ => Err(invalid("数据格式错误：需要一个对象")),
    }
}

fn row(d: &Data, kind: &str, id: &str, what: &str) -> Result<Row> {
    d.get(kind, id).cloned().ok_or_else(|| gone(what))
}

fn set(row: &mut Row, key: &str, value: impl Into<Value>) {
    row.insert(key.into(), value.into());
}

/// The tasks of a list in manual order (sort_order, then id), as the list shows them.
fn list_tasks(d: &Data, list_id: &str) -> Vec<Row> {
    let mut tasks: Vec<Row> = d.list("task").into_iter().filter(|t| t["task_list_id"] == list_id).cloned().collect();
    tasks.sort_by(|a, b| a["sort_order"].as_i64().cmp(&b["sort_order"].as_i64()).then_with(|| a["uuid"].as_str().cmp(&b["uuid"].as_str())));
    tasks
}

/// Gives the tasks sort_order 0.. in this order and stores the rows that changed.
fn renumber(d: &mut Data, tasks: Vec<Row>) -> Result<()> {
    for (i, mut task) in tasks.into_iter().enumerate() {
        set(&mut task, "sort_order", i);
        if d.get("task", task["uuid"].as_str().unwrap_or_default()) != Some(&task) {
            d.put("task", task)?;
        }
    }
    Ok(())
}

/// Sets a task's start (None: unscheduled) and moves its last day by as many local days.
fn move_start(task: &mut Row, start: Option<f64>, zone: &Zone) {
    let end = match (start, task["planned_at"].as_f64(), task["planned_end_at"].as_f64()) {
        (Some(start), Some(old), Some(end)) => Some(zone.midnight(zone.day(end) + zone.day(start) - zone.day(old))),
        _ => None,
    };
    set(task, "planned_at", start);
    set(task, "planned_end_at", end);
}

/// finished_at follows is_finished: kept while finished (now if missing), null while open.
fn finish(task: &mut Row, finished: bool) {
    let at = if !finished { Value::Null } else if task["finished_at"].is_number() { task["finished_at"].clone() } else { json!(now()) };
    set(task, "is_finished", finished);
    set(task, "finished_at", at);
}

/// Inserts (isNew) or replaces a task and replaces its subtasks with the given ones.
pub fn save_task(store: &Store, task_json: &str, subtasks_json: &str, is_new: bool) -> Result<String> {
    let mut task = object(task_json)?;
    let subtasks: Vec<Value> = serde_json::from_str(subtasks_json)?;
    let finished = task["is_finished"] == true;
    finish(&mut task, finished);
    store.write(|d| {
        if !is_new && d.get("task", task["uuid"].as_str().unwrap_or_default()).is_none() {
            return Err(gone("任务"));
        }
        let task = if is_new { d.create("task", task)? } else { d.update("task", task)? };
        let keep: Vec<&Value> = subtasks.iter().map(|s| &s["uuid"]).collect();
        let stale: Vec<String> = d.list("subtask").iter().filter(|s| s["task_id"] == task["uuid"] && !keep.contains(&&s["uuid"])).map(|s| s["uuid"].as_str().unwrap_or_default().into()).collect();
        for id in stale {
            d.remove("subtask", &id);
        }
        for subtask in subtasks {
            let Value::Object(mut subtask) = subtask else { return Err(invalid("数据格式错误：子任务")) };
            set(&mut subtask, "task_id", task["uuid"].clone());
            d.put("subtask", subtask)?;
        }
        Ok(store::envelope("task", &task).to_string())
    })
}

/// `{"task": envelope, "previous_revision", "revision"}`; the task is the row as stored.
pub fn set_task_completion(store: &Store, task_id: &str, finished: bool) -> Result<String> {
    store.write(|d| {
        let mut task = row(d, "task", task_id, "任务")?;
        let (previous, changed) = (d.revision, task["is_finished"] != finished);
        if changed {
            set(&mut task, "finished_at", Value::Null);
            finish(&mut task, finished);
            d.put("task", task.clone())?;
        }
        let revision = previous + u64::from(changed);
        Ok(json!({"task": store::envelope("task", &task), "previous_revision": previous, "revision": revision}).to_string())
    })
}

/// The batch actions of the task list (core-contract §3.19) on the tasks with these ids.
pub fn mutate_tasks(store: &Store, task_ids_json: &str, action_json: &str) -> Result<()> {
    let ids: Vec<String> = serde_json::from_str(task_ids_json)?;
    let action = object(action_json)?;
    let list_id = action.get("list_id").and_then(Value::as_str).unwrap_or_default();
    store.write(|d| {
        let kind = action.get("type").and_then(Value::as_str).unwrap_or_default();
        if kind == "list_sorting" {
            if action.get("expected_revision").and_then(Value::as_u64) != Some(d.revision) {
                return Err(stale());
            }
            let mut list = d.get("task_list", list_id).cloned().ok_or_else(stale)?;
            for (key, field) in [("mode", "sort_mode"), ("creation_direction", "creation_sort_direction")] {
                if let Some(value) = action.get(key).filter(|v| v.is_string()) {
                    set(&mut list, field, value.clone());
                }
            }
            d.put("task_list", list)?;
            if action.get("seed_order") == Some(&Value::Bool(true)) {
                let (mut seeded, rest): (Vec<Row>, Vec<Row>) = list_tasks(d, list_id).into_iter().partition(|t| ids.iter().any(|id| t["uuid"] == **id));
                if seeded.len() != ids.len() {
                    return Err(stale());
                }
                seeded.sort_by_key(|t| ids.iter().position(|id| t["uuid"] == **id));
                renumber(d, seeded.into_iter().chain(rest).collect())?;
            }
            return Ok(());
        }
        if kind == "delete" {
            for id in &ids {
                d.delete("task", id)?;
            }
            return Ok(());
        }
        let zone = Zone::named(action.get("time_zone").and_then(Value::as_str).unwrap_or("UTC"));
        let mut next = match kind {
            "move" => {
                row(d, "task_list", list_id, "列表")?;
                list_tasks(d, list_id).last().and_then(|t| t["sort_order"].as_i64()).map_or(0, |s| s + 1)
            }
            "priority" | "schedule" | "schedule_today" => 0,
            _ => return Err(invalid(format!("不支持的任务操作：{kind}"))),
        };
        for id in &ids {
            let mut task = row(d, "task", id, "任务")?;
            match kind {
                "move" if task["task_list_id"] != list_id => {
                    set(&mut task, "task_list_id", list_id);
                    set(&mut task, "sort_order", next);
                    next += 1;
                }
                "priority" => {
                    set(&mut task, "is_important", action.get("important") == Some(&Value::Bool(true)));
                    set(&mut task, "is_urgent", action.get("urgent") == Some(&Value::Bool(true)));
                }
                "schedule" => {
                    set(&mut task, "planned_at", action.get("start").cloned().unwrap_or_default());
                    set(&mut task, "planned_end_at", action.get("end").cloned().unwrap_or_default());
                }
                "schedule_today" => move_start(&mut task, Some(action.get("start").and_then(Value::as_f64).ok_or_else(|| invalid("缺少日期"))?), &zone),
                _ => continue,
            }
            d.put("task", task)?;
        }
        Ok(())
    })
}

/// Manual order: puts moved_id right before/after anchor_id; dropped into another date section
/// (or the unscheduled one) the task takes that section's date.
pub fn reorder_task(store: &Store, drop_json: &str) -> Result<()> {
    let drop = object(drop_json)?;
    let text = |key: &str| drop.get(key).and_then(Value::as_str).unwrap_or_default();
    let (list_id, moved, anchor) = (text("list_id"), text("moved_id"), text("anchor_id"));
    store.write(|d| {
        let list = d.get("task_list", list_id).ok_or_else(stale)?;
        if list["sort_mode"] != "manual" {
            return Err(CoreFailure::Conflict("列表已退出手动排序".into()));
        }
        let mut tasks = list_tasks(d, list_id);
        let position = |tasks: &[Row], id: &str| tasks.iter().position(|t| t["uuid"] == id);
        let (Some(from), Some(_)) = (position(&tasks, moved), position(&tasks, anchor)) else { return Err(stale()) };
        if drop.get("expected_revision").and_then(Value::as_u64) != Some(d.revision) {
            return Err(stale());
        }
        if moved == anchor {
            return Ok(());
        }
        let mut task = tasks.remove(from);
        let at = position(&tasks, anchor).unwrap_or_default();
        let zone = Zone::named(text("time_zone"));
        let today = parse_day(text("today")).ok_or_else(|| invalid("缺少今天的日期"))?;
        let group = |t: &Row| group_of(t["is_finished"] == true, t["planned_at"].as_f64(), &zone, today);
        match group(&tasks[at]) {
            target if target == group(&task) => {}
            Group::Day(day) => move_start(&mut task, Some(zone.midnight(day)), &zone),
            Group::Unscheduled => move_start(&mut task, None, &zone),
            _ => {}
        }
        tasks.insert(at + usize::from(drop.get("after") == Some(&Value::Bool(true))), task);
        renumber(d, tasks)
    })
}

/// Starts a task on a day (None: unscheduled), keeping its length in local days of time_zone.
pub fn schedule_task(store: &Store, task_id: &str, start: Option<f64>, time_zone: &str) -> Result<String> {
    let zone = Zone::named(time_zone);
    store.write(|d| {
        let mut task = row(d, "task", task_id, "任务")?;
        move_start(&mut task, start, &zone);
        d.put("task", task.clone())?;
        Ok(store::envelope("task", &task).to_string())
    })
}

// ---- plans and lists ----------------------------------------------------------------------

fn check_range(start: f64, end: f64) -> Result<()> {
    if end <= start {
        return Err(invalid("结束日期不能早于开始日期"));
    }
    Ok(())
}

/// A new plan for a list, with the list's project; returns the plan row.
fn new_plan(d: &mut Data, list: &Row, start: f64, end: f64) -> Result<Row> {
    check_range(start, end)?;
    let mut plan = store::new_entity("plan")?;
    set(&mut plan, "project_id", list["project_id"].clone());
    set(&mut plan, "task_list_id", list["uuid"].clone());
    set(&mut plan, "start_at", start);
    set(&mut plan, "end_at", end);
    d.create("plan", plan)
}

fn new_list(d: &mut Data, project_id: &str, name: &str, color: Option<i64>) -> Result<Row> {
    row(d, "project", project_id, "计划本")?;
    let mut list = store::new_entity("task_list")?;
    set(&mut list, "project_id", project_id);
    set(&mut list, "name", name);
    set(&mut list, "color", color);
    d.create("task_list", list)
}

fn plain(row: &Row) -> String {
    Value::Object(row.clone()).to_string()
}

/// A list named `name` and its plan over [start, end); returns the plan.
pub fn create_plan(store: &Store, project_id: &str, name: &str, start: f64, end: f64) -> Result<String> {
    store.write(|d| {
        check_range(start, end)?;
        let list = new_list(d, project_id, name, None)?;
        new_plan(d, &list, start, end).map(|p| plain(&p))
    })
}

/// Like createPlan, with a colour and a name unique in the project ("新计划", "新计划 2", …).
pub fn create_calendar_plan(store: &Store, project_id: &str, base_name: &str, color: i64, start: f64, end: f64) -> Result<String> {
    store.write(|d| {
        check_range(start, end)?;
        let taken: Vec<String> = d.list("task_list").iter().filter(|l| l["project_id"] == project_id).filter_map(|l| l["name"].as_str().map(str::to_string)).collect();
        let name = (1..).map(|n| if n == 1 { base_name.to_string() } else { format!("{base_name} {n}") }).find(|n| !taken.contains(n)).unwrap_or_default();
        let list = new_list(d, project_id, &name, Some(color))?;
        new_plan(d, &list, start, end).map(|p| plain(&p))
    })
}

/// New dates of a plan and a new name of its list; returns the plan.
pub fn save_plan(store: &Store, plan_json: &str, name: &str) -> Result<String> {
    let given = object(plan_json)?;
    store.write(|d| {
        let mut plan = row(d, "plan", given["uuid"].as_str().unwrap_or_default(), "计划")?;
        for key in ["start_at", "end_at"] {
            set(&mut plan, key, given[key].clone());
        }
        if let Some(list_id) = plan["task_list_id"].as_str() {
            let mut list = row(d, "task_list", list_id, "计划")?;
            set(&mut list, "name", name.trim());
            d.update("task_list", list)?;
        }
        d.update("plan", plan).map(|p| plain(&p))
    })
}

/// Sets the dates of the list's plan, or gives the list a plan; returns the plan.
pub fn schedule_plan(store: &Store, list_id: &str, plan_id: Option<String>, start: f64, end: f64) -> Result<String> {
    store.write(|d| {
        let list = row(d, "task_list", list_id, "计划")?;
        let Some(plan_id) = plan_id else { return new_plan(d, &list, start, end).map(|p| plain(&p)) };
        check_range(start, end)?;
        let mut plan = row(d, "plan", &plan_id, "计划")?;
        if plan["task_list_id"] != list_id {
            return Err(invalid("计划不属于这个列表"));
        }
        set(&mut plan, "start_at", start);
        set(&mut plan, "end_at", end);
        d.update("plan", plan).map(|p| plain(&p))
    })
}

/// Creates a list in the project, or renames one (and recolours it when a colour is given).
pub fn save_list_name(store: &Store, list_id: Option<String>, project_id: &str, name: &str, color: Option<i64>) -> Result<String> {
    store.write(|d| {
        let Some(list_id) = list_id else { return new_list(d, project_id, name, color).map(|l| plain(&l)) };
        let mut list = row(d, "task_list", &list_id, "列表")?;
        set(&mut list, "name", name);
        if let Some(color) = color {
            set(&mut list, "color", color);
        }
        d.update("task_list", list).map(|l| plain(&l))
    })
}

/// Deletes the plan, its list with every task (and subtask) and the list's other plans.
pub fn delete_plan_and_tasks(store: &Store, plan_id: &str) -> Result<()> {
    store.write(|d| {
        let plan = row(d, "plan", plan_id, "计划")?;
        if let Some(list_id) = plan["task_list_id"].as_str() {
            d.delete("task_list", list_id)?;
        }
        d.delete("plan", plan_id).map(drop)
    })
}
