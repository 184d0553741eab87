/*
 * Holds a day range and throws IllegalArgumentException unless end exceeds start.
 */
package com.calbevex.iplan.feature.calendar

internal data class CalendarRange(val start: Long, val end: Long) {
    init {
        require(end > start) { "日期范围至少包含一天" }
    }
}
