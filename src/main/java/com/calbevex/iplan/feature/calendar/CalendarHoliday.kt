/*
 * One holiday day; title returns one of two fixed labels, chosen by off.
 */
package com.calbevex.iplan.feature.calendar

data class CalendarHoliday(
    val day: Long,
    val off: Boolean,
    val name: String,
) {
    val title: String get() = if (off) "休" else "班"
}
