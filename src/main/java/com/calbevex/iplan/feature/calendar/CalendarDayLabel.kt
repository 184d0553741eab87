/*
 * Label text for one day, plus separate overflow strings for plans and tasks.
 */
package com.calbevex.iplan.feature.calendar

internal data class CalendarDayLabel(
    val day: Long,
    val text: String,
    val overflowPlans: String,
    val overflowTasks: String,
)
