/*
 * Parses each task's dates into epoch days once and keeps the entries sorted with unfinished tasks
 * first, then by priority sort, sortOrder and id. updating returns a new index with one task's
 * entry moved to its new sorted place. buckets walks the sorted entries and spreads tasks over an
 * overdue/unscheduled bucket and seven day buckets, so every bucket keeps that order without
 * resorting.
 */
package com.calbevex.iplan.feature.task

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * 把每个任务的排序键与日期（epoch day）固化一次。
 * [updating] 对单个任务做删旧位插新位的增量更新，结果顺序与用同一比较器全量重排一致。
 */
class WeekTaskIndex private constructor(
    private val entries: List<Entry>,
) {
    constructor(tasks: Collection<TaskItem>) : this(tasks.map(::entry).sortedWith(order))

    /** 单任务变化的增量更新：删旧位、按新排序键二分插入新位，O(n)；id 不在集合中时原样返回。 */
    fun updating(task: TaskItem): WeekTaskIndex {
        val i = entries.indexOfFirst { it.task.id == task.id }
        if (i < 0) return this
        val list = entries.toMutableList()
        list.removeAt(i)
        val entry = entry(task)
        // Ids make the keys distinct, so the search normally misses and returns -(insertion
        // point)-1; for example, -3 inserts at index 2.
        val at = list.binarySearch(entry, order)
        list.add(if (at < 0) -at - 1 else at, entry)
        return WeekTaskIndex(list)
    }

    /** 分 8 桶：0 为逾期及未排期任务，1..7 为从 start 起的每一天；entries 已排序，各桶无需再排。 */
    fun buckets(start: LocalDate, today: LocalDate, completedOnPlan: Boolean, projectIds: Set<String>? = null): List<List<TaskItem>> {
        val weekStart = start.toEpochDay()
        val weekEnd = weekStart + 6
        val todayDay = today.toEpochDay()
        val buckets = List(8) { mutableListOf<TaskItem>() }
        val none = mutableListOf<TaskItem>()
        for (entry in entries) {
            val task = entry.task
            if (projectIds != null && task.projectId !in projectIds) continue
            // With completedOnPlan, a finished task that has a start stays on its planned span;
            // otherwise it shows on its finish day.
            val finished = task.finished && (!completedOnPlan || entry.start == null)
            val rawStart = if (finished) entry.finishedDay else entry.start
            val rawEnd = if (finished) entry.finishedDay else entry.end
            // Clamp to the week; e.g. weekStart=100, span 98..101 gives first=100, last=101, so buckets 1 and 2.
            val first = rawStart?.coerceAtLeast(weekStart)
            val last = rawEnd?.coerceAtMost(weekEnd)
            if (first != null && last != null && first <= last) {
                for (d in first..last) buckets[(d - weekStart).toInt() + 1].add(task)
            } else if (!task.finished) {
                when {
                    entry.start == null -> none.add(task)
                    // An unfinished task outside the week goes to bucket 0 only if its end is
                    // before today; a later one is dropped.
                    entry.end != null && entry.end < todayDay -> buckets[0].add(task)
                    else -> Unit
                }
            }
        }
        // Unscheduled tasks follow the overdue ones in bucket 0.
        buckets[0].addAll(none)
        return buckets
    }

    private data class Entry(val task: TaskItem, val start: Long?, val end: Long?, val finishedDay: Long?)

    private companion object {
        /**
         * End falls back to start, and finishedDay falls back to start when finishedAt is missing
         * or is not a parsable date-time.
         */
        fun entry(task: TaskItem) = Entry(
            task,
            task.start?.let { LocalDate.parse(it).toEpochDay() },
            task.end?.let { LocalDate.parse(it).toEpochDay() } ?: task.start?.let { LocalDate.parse(it).toEpochDay() },
            task.finishedAt?.let { runCatching { LocalDateTime.parse(it).toLocalDate().toEpochDay() }.getOrNull() }
                ?: task.start?.let { LocalDate.parse(it).toEpochDay() },
        )

        val order = compareBy<Entry> { it.task.finished }
            .thenBy { it.task.priority.sort }
            .thenBy { it.task.sortOrder }
            .thenBy { it.task.id }
    }
}
