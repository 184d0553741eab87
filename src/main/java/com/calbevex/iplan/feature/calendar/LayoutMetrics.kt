/*
 * Groups ten integer layout settings into one immutable, serializable value; multi-word properties
 * map to snake_case keys, while width keeps its own name.
 */
package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key is missing.
 */
@Serializable
data class LayoutMetrics(
    val width: Int,
    @SerialName("content_top") val contentTop: Int,
    @SerialName("content_bottom") val contentBottom: Int,
    @SerialName("bar_height") val barHeight: Int,
    @SerialName("bar_inset") val barInset: Int,
    @SerialName("vertical_gap") val verticalGap: Int,
    @SerialName("anniversary_gap") val anniversaryGap: Int,
    @SerialName("anniversary_inset") val anniversaryInset: Int,
    @SerialName("note_spacing") val noteSpacing: Int,
    @SerialName("max_note_lanes") val maxNoteLanes: Int
)
