package com.calbevex.iplan.feature.habit

import androidx.compose.ui.geometry.Offset

/**
 * Pairs an index with its touch Offset.
 */
internal data class ChartInspection(
    val index: Int,
    val touch: Offset,
)
