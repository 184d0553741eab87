/*
 * Holds the calendar's display settings as one immutable value: row count, first weekday, which
 * entry kinds to show and the holiday colors; a setting is changed by copying the value.
 */
package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding stored data that lacks a key falls back to that
 * default instead of failing.
 */
@Serializable
data class CalendarOptions(
    val rows: Float = 4f,
    val firstWeekday: Int = 1,
    val completed: Boolean = true,
    val planned: Boolean = true,
    val notes: Boolean = true,
    val anniversaries: Boolean = true,
    val planColors: Boolean = false,
    val completedOnPlan: Boolean = false,
    val holidayBubble: Boolean = true,
    val holidayBackground: Boolean = false,
    val restColor: Int = CalendarHolidayDisplay.RestColor,            // RGB, 无 alpha
    val workColor: Int = CalendarHolidayDisplay.WorkColor,            // RGB, 无 alpha
    val holidayAlpha: Int = 30,
    val tutorialStep: Int = 0
)
