/*
 * Finds calendar spans that overlap a half-open time range, using a segment tree over the spans
 * sorted by start and then by id. Each node stores the largest end in its index range, so a query
 * can skip whole ranges and returns its matches in that sorted order.
 */
package com.calbevex.iplan.feature.calendar

import kotlin.math.max

class CalendarIntervalIndex(items: List<CalendarSpan>) {
    private val values = items.sortedWith(compareBy<CalendarSpan> { it.start }.thenBy { it.id })
    /**
     * Node 1 is the root and the children of node n are at 2n and 2n+1; 4n slots fit that layout,
     * and the minimum of 1 keeps an empty list valid.
     */
    private val maxEnd = LongArray((values.size * 4).coerceAtLeast(1))

    init {
        if (values.isNotEmpty()) build(1, 0, values.lastIndex)
    }

    private fun build(node: Int, left: Int, right: Int): Long {
        maxEnd[node] = if (left == right) {
            values[left].end
        } else {
            val middle = (left + right) / 2
            max(build(node * 2, left, middle), build(node * 2 + 1, middle + 1, right))
        }
        return maxEnd[node]
    }

    fun query(start: Long, end: Long): List<CalendarSpan> {
        val result = mutableListOf<CalendarSpan>()
        if (values.isNotEmpty()) collect(1, 0, values.lastIndex, start, end, result)
        return result
    }

    private fun collect(
        node: Int,
        left: Int,
        right: Int,
        start: Long,
        end: Long,
        result: MutableList<CalendarSpan>
    ) {
        // A range is skipped when every span in it ends at or before start, or when its earliest
        // start is at or after end, so a span that only touches the edge of the query is left out.
        if (maxEnd[node] <= start || values[left].start >= end) return
        if (left == right) {
            result += values[left]
            return
        }
        val middle = (left + right) / 2
        collect(node * 2, left, middle, start, end, result)
        collect(node * 2 + 1, middle + 1, right, start, end, result)
    }
}
