/*
 * An immutable value holder that gathers what one habit card shows, including its nested metric
 * and goal lists.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.ui.graphics.Color
import java.time.LocalDate

/**
 * The tint, timerLabel and checkInCounts values may each be null.
 */
data class HabitCardData(
    val title: String,
    val tint: Color?,
    val isReorderTarget: Boolean,
    val showsTimer: Boolean,
    val timerLabel: String?,
    val focusDurations: List<Double>,
    val checkInCounts: Map<LocalDate, Int>?,
    val today: LocalDate,
    val firstWeekday: Int,
    val metrics: List<HabitCardMetric>,
    val goals: List<HabitCardGoal>,
)
