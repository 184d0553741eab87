/*
 * Maps each task priority to a brush colour, and exposes that colour at 0.6 alpha as the checkbox
 * tint.
 */
package com.calbevex.iplan.sharedui

import androidx.compose.ui.graphics.Color

enum class TaskItemPriority(private val brushColor: Color) {
    Normal(Color(0xFFA0A0A0)),
    Important(Color(0xFFF0950D)),
    Urgent(Color(0xFF00D572)),
    Both(Color(0xFFE72424)),
    ;

    val checkboxTint: Color
        get() = brushColor.copy(alpha = 0.6f)
}
