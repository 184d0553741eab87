/*
 * Converts tasks and plan entities into display models for a to-do screen. buildTaskGroups packs
 * tasks, list metadata and a scope/sorting context into three JSON strings, passes them to the
 * native taskListGroups function, and maps the returned groups back to the caller's TaskItem
 * objects with localized section titles. planCardData uses representativePlan to pick one plan per
 * list, then derives a status, text lines, a date range and a color for a card. Both functions
 * compare dates against a caller-supplied today, so results are reproducible when it is fixed.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.ui.graphics.Color
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.feature.task.TaskPriority
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import uniffi.iplan_core_ffi.taskListGroups

/**
 * The native function decides grouping and order; this side serializes input, then resolves each
 * returned id to its TaskItem and builds the group title.
 */
fun buildTaskGroups(
    tasks: List<TaskItem>,
    today: LocalDate = LocalDate.now(),
    sorting: TaskSorting = TaskSorting(),
    listId: String? = null,
    zone: ZoneId = ZoneId.systemDefault(),
    inboxPlannerIds: List<String>? = null,
    taskLists: List<LocalEntity> = emptyList(),
    completedOnly: Boolean = false
): List<TaskDisplayGroup> {
    val tasksJson = buildJsonArray {
        tasks.forEach { task ->
            add(buildJsonObject {
                put("id", task.id)
                put("list_id", task.listId)
                // A start date becomes the epoch second of its midnight in zone; LocalDate.parse
                // throws if start is not an ISO date.
                put("planned_at", task.start?.let { LocalDate.parse(it).atStartOfDay(zone).toEpochSecond() })
                put("finished_at", task.finishedAt?.let {
                    // finishedAt carries no offset, so it is read as wall-clock time in zone.
                    LocalDateTime.parse(it).atZone(zone).toEpochSecond()
                })
                put("created_at", task.createdAt)
                put("finished", task.finished)
                // Priority Both sets both the important and urgent flags.
                put(
                    "important",
                    task.priority == TaskPriority.Important ||
                        task.priority == TaskPriority.Both
                )
                put(
                    "urgent",
                    task.priority == TaskPriority.Urgent ||
                        task.priority == TaskPriority.Both
                )
                put("sort_order", task.sortOrder)
            })
        }
    }.toString()
    val context = buildJsonObject {
        put("scope", buildJsonObject {
            // listId wins over inboxPlannerIds; when both are null the scope is all tasks.
            when {
                listId != null -> {
                    put("type", "list")
                    put("id", listId)
                }
                inboxPlannerIds != null -> {
                    put("type", "inbox")
                    put("planner_ids", buildJsonArray { inboxPlannerIds.forEach { add(it) } })
                }
                else -> put("type", "all")
            }
        })
        put("filter", if (completedOnly) "completed" else "all")
        put("mode", if (sorting.manual) "manual" else "automatic")
        put("oldest_first", sorting.oldestFirst)
        put("completed_by_date", false)
        put("today", today.toString())
        // Zones that normalize to the zero offset, such as ZoneOffset.UTC with id "Z", are sent as
        // "UTC"; every other zone is sent by its own id.
        put("time_zone", if (zone.normalized().id == "Z") "UTC" else zone.id)
    }.toString()
    val listsJson = buildJsonArray {
        taskLists.forEach { list ->
            add(buildJsonObject {
                put("id", list.id)
                put("planner_id", list.text("project_id"))
                put("inbox", list.flag("is_inbox"))
            })
        }
    }.toString()
    // If ids repeat, associateBy keeps the last task with that id.
    val tasksById = tasks.associateBy { it.id }
    return Json.parseToJsonElement(
        taskListGroups(tasksJson, listsJson, context)
    ).jsonArray.map { group ->
        val value = group.jsonObject
        val kind = value.getValue("kind").jsonPrimitive.content
        val sectionDate = value["date"]?.jsonPrimitive?.contentOrNull?.let(LocalDate::parse)
        // getValue throws NoSuchElementException if the native result names an id that is not in
        // tasks.
        val groupTasks = value.getValue("task_ids").jsonArray.map {
            tasksById.getValue(it.jsonPrimitive.content)
        }
        TaskDisplayGroup(
            id = sectionDate?.toString() ?: kind,
            title = when {
                kind == "unscheduled" -> "未安排日期"
                kind == "overdue" -> "逾期"
                kind == "completed" -> "已完成 · ${groupTasks.size}"
                // Any kind other than the three named ones must carry a date.
                sectionDate == null -> throw IllegalArgumentException("Required value was null.")
                // Dates other than today and tomorrow are formatted with the year only when it
                // differs from today's year.
                sectionDate == today -> "今天"
                sectionDate == today.plusDays(1) -> "明天"
                else -> sectionDate.format(
                    if (sectionDate.year == today.year) DateTimeFormatter.ofPattern("M月d日")
                    else DateTimeFormatter.ofPattern("yyyy年M月d日")
                )
            },
            tasks = groupTasks
        )
    }
}

// Prefers the earliest ongoing plan, then the earliest upcoming one, then the latest-ending valid one.
fun representativePlan(
    plans: List<LocalEntity>,
    today: LocalDate = LocalDate.now()
) = plans.filter {
    val start = it.number("start_at")
    val end = it.number("end_at")
    // Plans missing either bound, or with start not before end, are dropped before any selection.
    start != null && end != null && start < end
}.let { valid ->
    val ongoing = valid.filter {
        // The end date is exclusive, so a plan is ongoing from its start date up to, but not on,
        // its end date.
        it.number("start_at")!!.localDate() <= today && today < it.number("end_at")!!.localDate()
    }
    val upcoming = valid.filter { it.number("start_at")!!.localDate() > today }
    // Ties on start_at fall back to id, so the chosen plan does not depend on input order.
    ongoing.sortedWith(compareBy<LocalEntity>({ it.number("start_at") })
        .thenBy { it.id }).firstOrNull()
        ?: upcoming.sortedWith(compareBy<LocalEntity>({ it.number("start_at") })
            .thenBy { it.id }).firstOrNull()
        ?: valid.sortedWith(compareByDescending<LocalEntity>({ it.number("end_at") })
            .thenBy { it.id }).firstOrNull()
}

fun planCardData(
    list: LocalEntity,
    tasks: List<TaskItem>,
    plans: List<LocalEntity>,
    today: LocalDate = LocalDate.now()
): TodoPlanCardData {
    val plan = representativePlan(plans, today)
    val start = plan?.number("start_at")?.localDate()
    val end = plan?.number("end_at")?.localDate()
    val done = tasks.count { it.finished }
    val remaining = tasks.size - done
    // Branch order matters: all tasks finished gives Completed even without a plan, and an empty
    // list past its end is also Completed, not Overdue.
    val status = when {
        tasks.isNotEmpty() && remaining == 0 -> TodoPlanStatus.Completed
        start == null || end == null -> TodoPlanStatus.Unscheduled
        today < start -> TodoPlanStatus.Future
        today >= end -> if (tasks.isEmpty()) TodoPlanStatus.Completed else TodoPlanStatus.Overdue
        else -> TodoPlanStatus.Ongoing
    }
    val (stateLine, progressLine) = when (status) {
        TodoPlanStatus.Ongoing -> {
            // Days until the exclusive end: today Mar 1 and end Mar 4 give 3. Two of three tasks
            // done gives 66.67, rounded to 67.
            val days = ChronoUnit.DAYS.between(today, end!!).coerceAtLeast(0)
            val percent = if (tasks.isEmpty()) 0 else (done * 100.0 / tasks.size).roundToInt()
            "还剩 $days 天，已完成 $percent%" to "已完成 $done · 还剩 $remaining"
        }
        TodoPlanStatus.Overdue -> {
            // The +1 counts the end day itself as overdue: end Mar 4 and today Mar 4 give 1 day.
            val days = ChronoUnit.DAYS.between(end!!, today).plus(1).coerceAtLeast(0)
            "已逾期 $days 天，还剩 $remaining 项" to "已完成 $done · 还剩 $remaining"
        }
        TodoPlanStatus.Completed -> {
            // Only the date part of each finish time is kept, and the latest date wins.
            val finishDate = tasks.mapNotNull { task ->
                task.finishedAt?.let { LocalDateTime.parse(it).toLocalDate() }
            }.maxOrNull()
            // A duration is shown only when there is a start, every task has finishedAt, and the
            // latest finish is not before the start. Start Mar 1 with a last finish on Mar 3 gives
            // 3 days inclusive.
            val days = start?.let { first ->
                finishDate?.takeIf { it >= first && tasks.all { task -> task.finishedAt != null } }
                    ?.let { ChronoUnit.DAYS.between(first, it) + 1 }
            }
            (
                if (tasks.isEmpty()) "阶段已结束"
                else if (days != null) "耗时 $days 天，完成 $done 项任务"
                else "已完成 $done 项任务"
            ) to ""
        }
        TodoPlanStatus.Future -> {
            // coerceAtLeast keeps the offset from going negative.
            val offset = ChronoUnit.DAYS.between(today, start!!).coerceAtLeast(0)
            "$offset 天后开始" to "${tasks.size} 个任务"
        }
        TodoPlanStatus.Unscheduled -> "已收集 ${tasks.size} 项任务" to "已完成 $done · 还剩 $remaining"
    }
    val dateRange = if (start == null || end == null) {
        "未安排时间"
    } else {
        // Because end is exclusive, the last shown day is end minus one: start Mar 1 and end Mar 8
        // display as Mar 1 - Mar 7, lasting 7 days, never less than 1.
        val inclusiveEnd = end.minusDays(1)
        val formatter = if (start.year == inclusiveEnd.year) {
            DateTimeFormatter.ofPattern("M月d日")
        } else {
            DateTimeFormatter.ofPattern("yyyy年M月d日")
        }
        "${start.format(formatter)} - ${inclusiveEnd.format(formatter)} · 持续${
            ChronoUnit.DAYS.between(start, end).coerceAtLeast(1)
        }天"
    }
    return TodoPlanCardData(
        list = list,
        plan = plan,
        status = status,
        primary = stateLine,
        dates = dateRange,
        counts = progressLine,
        color = list.number("color")?.let {
            // OR-ing with 0xFF000000 forces full alpha, so a stored RGB value without alpha still
            // renders opaque. Lists without a color get the fixed fallback.
            Color((it.toLong() or 0xFF000000L).toInt())
        } ?: Color(0xFFFFDB59)
    )
}
