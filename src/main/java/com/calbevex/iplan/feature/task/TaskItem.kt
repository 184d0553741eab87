/*
 * Builds the serializable TaskItem model from a stored task entity, plus helpers for the current
 * week's start and its seven-day label. toTaskItem decodes the entity's JSON into TaskData, finds
 * its task list in the snapshot, reaches the project through that list's project_id, and gathers
 * the task's subtasks ordered by sort_order. Dates become ISO strings and the two flags become one
 * TaskPriority.
 */
package com.calbevex.iplan.feature.task

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.TaskData
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.data.localDateTime
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * previousOrSame keeps today when it already is firstDay; with Monday as firstDay, a Wednesday
 * gives the date two days earlier.
 */
fun currentWeekStart(firstDay: DayOfWeek = DayOfWeek.MONDAY): LocalDate =
    LocalDate.now().with(TemporalAdjusters.previousOrSame(firstDay))

/**
 * Ends six days after start, so a week crossing a month shows a different month on each side.
 */
fun weekRange(start: LocalDate): String = "${start.monthValue}月${start.dayOfMonth}日 — ${start.plusDays(6).monthValue}月${start.plusDays(6).dayOfMonth}日"

fun LocalEntity.toTaskItem(snapshot: CoreSnapshot): TaskItem {
    val data = Json.decodeFromJsonElement<TaskData>(this.data)
    val taskList = snapshot.find(CoreKind.TaskList, data.task_list_id)
    // The project is reached only through the task list; when no list is found, its id is null,
    // and missing titles become empty strings.
    val project = snapshot.find(CoreKind.Project, taskList?.text("project_id"))
    return TaskItem(
        id = data.uuid,
        title = data.name,
        priority = when {
            // Neither flag gives None, urgent only gives Urgent, both give Both, important only
            // gives Important.
            !data.is_important -> if (data.is_urgent) TaskPriority.Urgent else TaskPriority.None
            data.is_urgent -> TaskPriority.Both
            else -> TaskPriority.Important
        },
        start = data.planned_at?.localDate()?.toString(),
        end = data.planned_end_at?.localDate()?.toString(),
        finished = data.is_finished,
        finishedAt = data.finished_at?.localDateTime()?.toString(),
        createdAt = data.created_at,
        sortOrder = data.sort_order,
        quadrantOrder = data.order4,
        projectId = project?.id,
        listId = taskList?.id,
        planner = project?.title.orEmpty(),
        list = taskList?.title.orEmpty(),
        remark = data.description,
        subtasks = snapshot.related(CoreKind.TaskSubtask, "task_id", data.uuid)
            .sortedBy { it.number("sort_order") }
            .map { TaskSubtaskItem(it.id, it.text("title"), it.flag("is_finished")) }
    )
}

@Serializable
data class TaskItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val priority: TaskPriority = TaskPriority.None,
    val start: String? = null,
    val end: String? = null,
    val finished: Boolean = false,
    val finishedAt: String? = null,
    val createdAt: Double? = null,
    val sortOrder: Long = 0,
    val quadrantOrder: Long = 0,
    val projectId: String? = null,
    val listId: String? = null,
    val planner: String = "",
    val list: String = "",
    val remark: String = "",
    val subtasks: List<TaskSubtaskItem> = emptyList()
)
