package com.calbevex.iplan.feature

/** Weekday labels, Monday first (calendar column headers and weekday choices joined by "、"). */
object CalendarLabels {
    val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
}
