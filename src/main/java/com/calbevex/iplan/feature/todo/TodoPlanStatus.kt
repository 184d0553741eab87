/*
 * Defines the statuses a plan card can show, each with a title plus background and foreground
 * colors; Completed and Ongoing also get a watermark glyph and a faint tint.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.ui.graphics.Color

enum class TodoPlanStatus(val title: String, val background: Color, val foreground: Color) {
    Completed("已完成", Color(0xFF74F38D), Color(0xFF275330)),
    Overdue("已逾期", Color(0xFFF35E5E), Color.White),
    Ongoing("进行中", Color(0xFF8F93FD), Color.White),
    Future("规划中", Color(0xFFFAEA40), Color(0xFF373737)),
    Unscheduled("未安排", Color(0xFFDFDFDF), Color(0xFF8A8A8A));

    val watermark: String?
        get() = when (this) {
            Completed -> "✓"
            Ongoing -> "»"
            else -> null
        }

    val watermarkColor: Color
        get() = when (this) {
            // Reuses the Completed background color at 9% opacity.
            Completed -> Color(0xFF74F38D).copy(alpha = .09f)
            Ongoing -> Color(0xFFC6DEFF).copy(alpha = .12f)
            else -> Color.Transparent
        }
}
