/*
 * Pairs the placed items with per-day overflow entries, the latter serialized under the
 * overflow_by_day key.
 */
package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LayoutOutput(
    val items: List<LayoutPlacement>,
    @SerialName("overflow_by_day") val overflowByDay: List<LayoutOverflow>
)
