/*
 * Holds fixed dialog sizes, a collapsed width fraction, a disabled alpha, and the enter and exit
 * timings.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp

internal object CenterActionDialogMetrics {
    val maxWidth = 360.dp
    val headerSpacing = 8.dp
    val actionTextSpacing = 4.dp
    val actionVerticalInset = 12.dp
    const val CollapsedWidthFraction = 0.5f
    const val DisabledAlpha = 0.6f
    const val EnterMillis = 280
    const val ExitMillis = 210
}
