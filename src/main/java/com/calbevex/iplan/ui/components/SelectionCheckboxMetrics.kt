/*
 * Holds the sizes, stroke widths, colors and check-mark points that SelectionCheckboxIndicator
 * draws with.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object SelectionCheckboxMetrics {
    val side: Dp = 22.dp

    val circleStroke: Dp = 1.4.dp
    val checkStroke: Dp = 1.8.dp

    val selected =
        Color(0xFF4281E2)

    val unselected =
        Color(0xFFB1B2A6)

    /**
     * Each X fraction multiplies the canvas width and each Y fraction multiplies its height, so
     * the mark scales with side.
     */
    const val CheckStartX = 0.27f
    const val CheckStartY = 0.51f
    const val CheckBendX = 0.44f
    const val CheckBendY = 0.67f
    const val CheckEndX = 0.75f
    const val CheckEndY = 0.33f
}
