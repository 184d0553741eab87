package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object SuperItemTabMetrics {
    val TabHeight = 36.dp
    val TabRadius = 8.dp
    val TabInset = 12.dp
    val EndInset = 12.dp
    val LabelMinWidth = 64.dp
    val LabelMaxWidth = 104.dp
    /**
     * Fraction of full opacity, from 0 to 1.
     */
    const val DisabledAlpha = 0.35f
    /**
     * In sp, so tab text follows the user's font scale.
     */
    val TabSize = 14.sp
}
