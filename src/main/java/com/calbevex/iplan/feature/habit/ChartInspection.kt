package com.calbevex.iplan.feature.habit

import androidx.compose.ui.geometry.Offset

/**
 * Pairs an index with its touch Offset; private, so visible only in this file.
 */
private data class ChartInspection(
    val index: Int,
    val touch: Offset,
)
