/*
 * Immutable calendar screen flags; firstDay defaults to today's epoch day, evaluated at
 * construction.
 */
package com.calbevex.iplan.feature.calendar

import java.time.LocalDate

data class CalendarChrome(
    val firstDay: Long = LocalDate.now().toEpochDay(),
    val todayVisible: Boolean = true,
    val editing: Boolean = false,
    val settings: Boolean = false,
)
