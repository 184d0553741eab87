/*
 * Holds one habit as an immutable value with its ordering, archive state, per-feature flags and
 * numeric created and updated times.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * Serialized field names are taken from the property names, so renaming a property changes the
 * expected key.
 */
@Serializable
data class HabitData(
    val uuid: String,
    val title: String,
    val icon_name: String?,
    val color: Long?,
    val sort_order: Long,
    val is_archived: Boolean,
    val is_enable_focus_function: Boolean,
    val is_enable_check_in_function: Boolean,
    val is_enable_custom_metric_function: Boolean,
    val created_at: Double,
    val updated_at: Double
)
