/*
 * Holds one timeline item: its time range, title, colour and optional backing record.
 */
package com.calbevex.iplan.feature.timeline

import androidx.compose.ui.graphics.Color
import com.calbevex.iplan.data.LocalEntity

internal data class TimelineEntry(
    val range: TimeRange,
    val title: String,
    val color: Color,
    val record: LocalEntity? = null,
)
