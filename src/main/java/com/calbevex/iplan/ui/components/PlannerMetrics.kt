/*
 * Holds layout constants for a planner panel: a 600 dp breakpoint, phone and expanded width
 * ratios, a 340 dp cap on phone width, and header, list and row spacing.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp

internal object PlannerMetrics {
    val expandedBreakpoint = 600.dp
    const val PhoneWidthRatio = 0.84f
    const val ExpandedWidthRatio = 0.40f
    val maximumPhoneWidth = 340.dp
    val headerInset = 20.dp
    val headerTop = 18.dp
    val headerHeight = 40.dp
    val hintGap = 8.dp
    val listTop = 12.dp
    val listInset = 16.dp
    val listBottom = 28.dp
    val rowHeight = 68.dp
    val rowInset = 16.dp
    val textGap = 3.dp
}
