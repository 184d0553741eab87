/*
 * Shared bottom sheet constants: motion duration in milliseconds and top clearance.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object BottomSheetFrameMetrics {
    const val MotionMillis = 280

    val topClearance: Dp = 48.dp
}
