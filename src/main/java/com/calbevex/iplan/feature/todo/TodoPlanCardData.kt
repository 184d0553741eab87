/*
 * Holds what one plan card displays: its list entity, an optional plan, a status, three display
 * strings and a color.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.ui.graphics.Color

import com.calbevex.iplan.data.LocalEntity

data class TodoPlanCardData(
    val list: LocalEntity,
    val plan: LocalEntity?,
    val status: TodoPlanStatus,
    val primary: String,
    val dates: String,
    val counts: String,
    val color: Color,
)
