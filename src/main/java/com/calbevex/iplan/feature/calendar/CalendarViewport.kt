/*
 * Pairs a fractional start position with a fractional row count.
 */
package com.calbevex.iplan.feature.calendar

internal data class CalendarViewport(
    val start: Double,
    val rows: Float
)
