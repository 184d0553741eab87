/*
 * Tests whether a plan being dragged or resized to a new range should redraw a given week.
 */
package com.calbevex.iplan.feature.calendar

internal data class CalendarPlanRangePreview(
    val id: String,
    val range: CalendarRange,
) {
    /**
     * Returns true if the half-open week [week, week+7) overlaps the stored plan or the preview
     * range, and false for an unknown id; for example, week 0 and a plan spanning 5..9 give true.
     */
    fun affectsWeek(week: Long, source: CalendarSnapshot): Boolean {
        val weekEnd = week + 7
        val original = source.plansById[id] ?: return false
        return week < original.end && weekEnd > original.start ||
            week < range.end && weekEnd > range.start
    }
}
