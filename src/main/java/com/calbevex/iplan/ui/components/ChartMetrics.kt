/*
 * Sizes and ratios the daily bar chart reads when drawing its canvas.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp

internal object ChartMetrics {
    val height = 130.dp
    val topInset = 8.dp
    val radius = 3.dp
    const val GridLines = 4
    const val BarInsetRatio = 0.25f
}
