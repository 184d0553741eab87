package com.calbevex.iplan.ui.theme

import androidx.compose.ui.graphics.Color

object AppColor {
    val BackgroundScrim = Color.Black.copy(alpha = 0.2f)
    val dangerRedColor: Color = Color(0xFFE78767)
    /**
     * At 70% alpha, tasks with no priority look muted next to the solid colours.
     */
    val TaskPriorityNone: Color = Color(0xFF929384).copy(alpha = 0.7f)
    val TaskPriorityUrgent: Color = Color(0xFFD69540)
    val TaskPriorityImportant: Color = Color(0xFF72A5F3)
    val TaskPriorityImportantAndUrgent: Color = Color(0xFFEA4949)
}
