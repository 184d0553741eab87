/*
 * Pairs a goal entity with its display text, result color and optional progress values.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.ui.graphics.Color
import com.calbevex.iplan.data.LocalEntity

/**
 * When detailProgress is omitted, it defaults to null.
 */
data class HabitCardGoal(
    val goal: LocalEntity,
    val rule: String,
    val result: String,
    val resultColor: Color,
    val progress: Float?,
    val detailProgress: Float? = null,
)
