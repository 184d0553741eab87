/*
 * Serializable focus draft holding a time range plus an optional habit id and original entity.
 */
package com.calbevex.iplan.feature.timeline

import com.calbevex.iplan.data.LocalEntity
import kotlinx.serialization.Serializable

@Serializable
data class FocusDraft(
    val range: TimeRange,
    val habitId: String? = null,
    val original: LocalEntity? = null,
)
