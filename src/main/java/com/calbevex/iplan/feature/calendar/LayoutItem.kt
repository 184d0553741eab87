/*
 * Serializable layout entry: only id and kind are required; other fields decode as null when
 * missing.
 */
package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.Serializable

@Serializable
internal data class LayoutItem(
    val id: String,
    val kind: LayoutKind,
    val span: LayoutSpan? = null,
    val state: PlanState? = null,
    val day: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
)
