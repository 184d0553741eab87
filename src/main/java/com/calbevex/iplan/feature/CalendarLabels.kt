package com.calbevex.iplan.feature

/**
 * Weekday names from Monday (index 0) to Sunday, as the pickers, editors and week headers show
 * them.
 */
object CalendarLabels {
    val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
}
