package com.calbevex.iplan.feature.calendar

/** 日历中某一天的便签。 */
internal data class CalendarNote(
    val id: String,
    val day: Long,
    val text: String,
    val color: Int,
    val created: Double,
)
