/*
 * One calendar item's time range, color, ordering data and task counts.
 */
package com.calbevex.iplan.feature.calendar

data class CalendarSpan(
    val id: String,
    val kind: CalendarItemKind,
    val title: String,
    val start: Long,
    val end: Long,
    val color: Int,
    val listId: String? = null,
    val projectId: String? = null,
    val created: Double = 0.0,
    val priority: Int = 0,
    val finished: Boolean = false,
    val order: Int = 0,
    val completedTaskCount: Int = 0,
    val totalTaskCount: Int = 0,
) {
    /**
     * Completed over total, e.g. 3 of 4 gives 0.75; a zero total yields 0 rather than dividing by
     * zero.
     */
    val progress: Float
        get() = if (totalTaskCount > 0) completedTaskCount.toFloat() / totalTaskCount else 0f
}
