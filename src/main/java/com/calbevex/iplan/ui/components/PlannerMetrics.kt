package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp

internal object PlannerMetrics {
    val ExpandedBreakpoint = 600.dp
    /**
     * A 400 dp phone gives 336 dp, just under MaximumPhoneWidth.
     */
    const val PhoneWidthRatio = 0.84f
    const val ExpandedWidthRatio = 0.40f
    val MaximumPhoneWidth = 340.dp
    val HeaderInset = 20.dp
    val HeaderTop = 18.dp
    val HeaderHeight = 40.dp
    val HintGap = 8.dp
    val ListTop = 12.dp
    val ListInset = 16.dp
    val ListBottom = 28.dp
    val RowHeight = 68.dp
    val RowInset = 16.dp
    val TextGap = 3.dp
}
