package com.calbevex.iplan.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed sizes, text sizes and colors for the center input dialog.
 */
internal object CenterInputDialogMetrics {
    val InputCardWidth = 350.dp
    val InputCardRadius = 18.dp
    val InputCardInset = 22.dp
    val InputTop = 24.dp
    val InputTitleHeight = 24.dp
    val InputCloseOffset = 6.dp
    val InputTitleSize = 20.sp
    val InputCloseHit = 36.dp
    val InputCloseIcon = 20.dp
    val InputGap = 20.dp
    val InputHeight = 80.dp
    val InputRadius = 12.dp
    val InputBorder = 1.dp
    val InputTextHorizontal = 12.dp
    val InputTextVertical = 14.dp
    val InputButtonGap = 24.dp
    val InputValidationGap = 14.dp
    val InputButtonHeight = 44.dp
    val InputButtonRadius = 8.dp
    val WindowInset = 16.dp
    val TextSize = 16.sp
    val ValidationSize = 13.sp
    val ValidationTop = 8.dp
    /**
     * Colors are packed ARGB, so the leading FF makes both colors fully opaque.
     */
    val TextColor = Color(0xFF323328)
    val HintColor = Color(0xFFB1B2A6)
    /**
     * Border is black at 10% opacity, so it shows as a faint line on any background.
     */
    val BorderColor = Color.Black.copy(alpha = 0.1f)
    const val DisabledButtonAlpha = 0.6f
}
