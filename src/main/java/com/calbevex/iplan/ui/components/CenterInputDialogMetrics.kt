/*
 * Keeps the dp, sp, color and alpha values together in one object, so every caller reads the same
 * numbers.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object CenterInputDialogMetrics {
    val inputCardWidth = 350.dp
    val inputCardRadius = 18.dp
    val inputCardInset = 22.dp
    val inputTop = 24.dp
    val inputTitleHeight = 24.dp
    val inputCloseOffset = 6.dp
    val inputTitleSize = 20.sp
    val inputCloseHit = 36.dp
    val inputCloseIcon = 20.dp
    val inputGap = 20.dp
    val inputHeight = 80.dp
    val inputRadius = 12.dp
    val inputBorder = 1.dp
    val inputTextHorizontal = 12.dp
    val inputTextVertical = 14.dp
    val inputButtonGap = 24.dp
    val inputValidationGap = 14.dp
    val inputButtonHeight = 44.dp
    val inputButtonRadius = 8.dp
    val windowInset = 16.dp
    val textSize = 16.sp
    val validationSize = 13.sp
    val validationTop = 8.dp
    val textColor = Color(0xFF323328)
    val hintColor = Color(0xFFB1B2A6)
    /**
     * Black at 10% alpha, so the border's shade depends on the background beneath it.
     */
    val borderColor = Color.Black.copy(alpha = 0.1f)
    /**
     * This is separate from CenterActionDialogMetrics.DisabledAlpha, though both are 0.6, so
     * changing one leaves the other as it is.
     */
    const val DisabledButtonAlpha = 0.6f
}
