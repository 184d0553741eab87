/*
 * Turns a raw store snapshot into the calendar model in one pass, filtered by the given project
 * ids and the switches in options. Plans become multi-day spans carrying their list's colour and
 * completion counts. Tasks become spans on their planned or finished day, in project, list and
 * sort order. Notes are grouped by creation day, and anniversaries take their category's colour.
 * Days are epoch days, and span ends are exclusive.
 */
package com.calbevex.iplan.feature.calendar

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.feature.anniversary.anniversaryDate

/** 把存储的颜色数值补上不透明通道；没有颜色时使用默认值。 */
private fun opaqueRgb(rawColor: Double?, fallback: Int): Int {
    // ORs in a full alpha byte, so a stored 0x336699 becomes 0xFF336699; a null colour returns
    // fallback unchanged.
    return rawColor?.let { color ->
        (color.toLong() or 0xFF000000L).toInt()
    } ?: fallback
}

/**
 * 一次性完成日历所需的投影和排序。
 *
 * 阶段计划和任务投影成带开始日和结束日的跨天事件，便签按天分组，纪念日按分类取色。
 */
internal fun buildCalendarSnapshot(
    source: CoreSnapshot,
    projectIds: Set<String>,
    options: CalendarOptions,
    holidays: Map<Long, CalendarHoliday>,
): CalendarSnapshot {
    val lists = source.get(CoreKind.TaskList).associateBy(LocalEntity::id)
    // Maps each list id to a pair of (finished tasks, all tasks), counted over every task before
    // any filtering.
    val stats = source.get(CoreKind.Task).groupBy { it.text("task_list_id") }
        .mapValues { it.value.count { task -> task.flag("is_finished") } to it.value.size }

    val plans = source.get(CoreKind.PeriodPlan).mapNotNull { plan ->
        val start = plan.number("start_at")?.localDate()?.toEpochDay()
        val end = plan.number("end_at")?.localDate()?.toEpochDay()
        val list = lists[plan.text("task_list_id")]
        // A plan is dropped unless its project is selected, both dates exist, it ends strictly
        // after it starts, and its list exists.
        if (plan.text("project_id") !in projectIds ||
            start == null || end == null || end <= start || list == null) {
            return@mapNotNull null
        }
        val (finished, total) = stats[list.id] ?: (0 to 0)
        CalendarSpan(
            id = plan.id,
            kind = CalendarItemKind.Plan,
            title = list.title,
            start = start,
            end = end,
            color = opaqueRgb(list.number("color"), 0xFFFFDB59.toInt()),
            listId = list.id,
            projectId = plan.text("project_id"),
            created = plan.number("created_at") ?: 0.0,
            finished = total > 0 && finished == total,
            completedTaskCount = finished,
            totalTaskCount = total,
        )
    }

    // Projects rank by sort_order, then id. Lists then sort by project rank with unknown projects
    // last, then inbox first, then sort_order, title and id.
    val projectRank = source.get(CoreKind.Project).sortedWith(
        compareBy<LocalEntity> { it.number("sort_order") ?: 0.0 }.thenBy(LocalEntity::id)
    ).mapIndexed { index, project -> project.id to index }.toMap()
    val sortedLists = lists.values.sortedWith(
        compareBy<LocalEntity> { projectRank[it.text("project_id")] ?: Int.MAX_VALUE }
            .thenBy { !it.flag("is_inbox") }
            .thenBy { it.number("sort_order") ?: 0.0 }
            .thenBy(LocalEntity::title).thenBy(LocalEntity::id)
    )
    val listRank = sortedLists.mapIndexed { index, list -> list.id to index }.toMap()
    // Tasks follow their list's rank, then their own sort_order and id. A task's index here
    // becomes its span order, so dropped tasks leave gaps.
    val tasks = source.get(CoreKind.Task).sortedWith(
        compareBy<LocalEntity> { listRank[it.text("task_list_id")] ?: Int.MAX_VALUE }
            .thenBy { it.number("sort_order") ?: 0.0 }.thenBy(LocalEntity::id)
    )

    val taskSpans = tasks.mapIndexedNotNull { index, task ->
        val list = lists[task.text("task_list_id")]
        val finished = task.flag("is_finished")
        val planned = task.number("planned_at")?.localDate()?.toEpochDay()
        val tasksEnd = task.number("planned_end_at")?.localDate()?.toEpochDay()
        // A finished task moves to its finished day when it has no planned day, or when
        // completedOnPlan is off and it is not multi-day. For example, planned day 10 with no end
        // and finished day 12 gives start 12; it falls back to 10 if finished_at is missing.
        val useFinished = finished && (planned == null || (!options.completedOnPlan && (tasksEnd == null || tasksEnd <= planned)))
        val start = if (useFinished) task.number("finished_at")?.localDate()?.toEpochDay() ?: planned else planned
        // A task with no matching list has a null project id, which is never in projectIds, so the
        // task is dropped.
        if (list?.text("project_id") !in projectIds || start == null ||
            finished && !options.completed || !finished && !options.planned) {
            return@mapIndexedNotNull null
        }
        // Later passed through maxOf and +1 to make the end exclusive: a one-day task on day 10
        // ends at 11, and an end before the start collapses to one day.
        val end = if (useFinished || tasksEnd == null) start else tasksEnd
        // 0 means important and urgent, 1 important only, 2 urgent only, and 3 neither; the value
        // indexes the colour array below.
        val priority = if (task.flag("is_important") && task.flag("is_urgent")) 0
                       else if (task.flag("is_important")) 1
                       else if (task.flag("is_urgent")) 2 else 3
        val color = if (options.planColors) {
            opaqueRgb(list?.number("color"), 0xFF929384.toInt())
        } else {
            // The last entry has alpha 0xB3, so priority-3 tasks draw partly transparent.
            intArrayOf(0xFFEA4949.toInt(), 0xFF72A5F3.toInt(),
                       0xFFD69540.toInt(), 0xB3929384.toInt())[priority]
        }
        CalendarSpan(
            id = task.id,
            kind = CalendarItemKind.Task,
            title = task.title,
            start = start,
            end = maxOf(start, end) + 1,
            color = color,
            listId = list?.id,
            projectId = list?.text("project_id"),
            created = task.number("created_at") ?: 0.0,
            priority = priority,
            finished = finished,
            order = index,
        )
    }

    // Within a day, notes are ordered by creation time. Blank legacy_content falls back to the
    // title, and the text is cut to 4,096 characters.
    val notes = if (options.notes) {
        source.get(CoreKind.ProjectNote).map { note ->
            val created = note.number("created_at")!!
            CalendarNote(
                note.id, created.localDate().toEpochDay(),
                note.text("legacy_content").ifBlank { note.title }.take(4_096),
                opaqueRgb(note.number("background_color_rgb"), 0xFFFFF4C7.toInt()), created
            )
        }.groupBy(CalendarNote::day).mapValues { (_, it) -> it.sortedBy(CalendarNote::created) }
    } else emptyMap()

    val categories = if (options.anniversaries) {
        source.get(CoreKind.AnniversaryCategory).associateBy(LocalEntity::id)
    } else emptyMap()
    val anniversaries = if (options.anniversaries) {
        source.get(CoreKind.Anniversary).map { item ->
            CalendarAnniversary(
                id = item.id,
                title = item.title,
                occurred = item.anniversaryDate,
                yearly = item.text("recurrence") == "yearly",
                color = opaqueRgb(categories[item.text("category_id")]?.number("color"), 0xFF929384.toInt()),
            )
        }
    } else {
        emptyList()
    }

    return CalendarSnapshot(plans, taskSpans, notes, anniversaries, options, holidays)
}

/** 返回包含该天的一周的起始天（epoch day）。 */
internal fun calendarWeek(day: Long, firstWeekday: Int): Long {
    // Epoch day 0 is a Thursday, so (4 + day) mod 7 gives a weekday with Sunday as 0. For example,
    // day 0 with firstWeekday 1 gives floorMod(3, 7) = 3 and returns -3, the Monday before.
    return day - Math.floorMod(4L + day - firstWeekday, 7L)
}
