/*
 * Fixed app-wide colors for the scrim, danger and four task priorities, held in one object; the
 * alpha copies are computed once when the object initializes.
 */
package com.calbevex.iplan.ui.theme

import androidx.compose.ui.graphics.Color

object AppColor {
    val backgroundScrim = Color.Black.copy(alpha = 0.2f)
    val dangerRedColor: Color = Color(0xFFE78767)
    val taskPriorityNone: Color = Color(0xFF929384).copy(alpha = 0.7f)
    val taskPriorityUrgent: Color = Color(0xFFD69540)
    val taskPriorityImportant: Color = Color(0xFF72A5F3)
    val taskPriorityImportantAndUrgent: Color = Color(0xFFEA4949)
}
