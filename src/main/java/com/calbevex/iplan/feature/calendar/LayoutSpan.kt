/*
 * A serializable span of Double start and end values whose two continuation flags use snake_case
 * keys when serialized.
 */
package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LayoutSpan(
    val start: Double,
    val end: Double,
    @SerialName("continues_before") val continuesBefore: Boolean,
    @SerialName("continues_after") val continuesAfter: Boolean,
)
