/*
 * Serializable start/end time pair; ranges that only touch, like 0–10 and 10–20, do not intersect.
 */
package com.calbevex.iplan.feature.timeline

import kotlinx.serialization.Serializable
import kotlin.math.max
import kotlin.math.min

@Serializable
data class TimeRange(val start: Long, val end: Long) {
    fun intersects(other: TimeRange): Boolean = max(start, other.start) < min(end, other.end)
}
