/*
 * Holds fixed tab sizes; labels range from 64.dp to 104.dp wide, DisabledAlpha is a 0.35 factor,
 * and tabSize scales with font settings.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object SuperItemTabMetrics {
    val tabHeight = 36.dp
    val tabRadius = 8.dp
    val tabInset = 12.dp
    val endInset = 12.dp
    val labelMinWidth = 64.dp
    val labelMaxWidth = 104.dp
    const val DisabledAlpha = 0.35f
    val tabSize = 14.sp
}
