/*
 * Layout sizes, text sizes, animation durations in milliseconds and a disabled opacity for the
 * date selection panel, kept as shared constants.
 */
package com.calbevex.iplan.ui.components.date

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object DateSelectionMetrics {
    val inset = 16.dp
    val verticalInset = 12.dp
    val panelRadius = 24.dp
    val cardRadius = 12.dp
    const val EnterMillis = 280
    const val ExitMillis = 200
    /**
     * Equals 50 milliseconds, given in seconds unlike the two durations above.
     */
    const val MaximumFrameSeconds = 0.05f

    val toolbarHeight = 44.dp
    val titleSize = 17.sp
    val tabHeight = 38.dp
    val tabInset = 4.dp
    val tabSpacing = 16.dp
    val hintSpacing = 4.dp
    val hintHeight = 20.dp
    val hintSize = 12.sp
    val monthSpacing = 16.dp
    val monthHeight = 30.dp
    val monthSize = 14.sp
    val weekdayHeight = 28.dp
    val weekdaySize = 12.sp
    val rowHeight = 40.dp
    /**
     * Five rows at rowHeight come to 200dp.
     */
    const val VisibleRows = 5
    val daySize = 14.sp
    val selectionInset = 2.dp
    const val DisabledAlpha = 0.25f
    val clearHeight = 48.dp
    val clearOffset = 10.dp
    val edgeZone = 40.dp
    val edgeSpeed = 120.dp
}
