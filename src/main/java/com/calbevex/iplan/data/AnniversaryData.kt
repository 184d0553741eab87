/*
 * Defines an immutable serializable record in which timestamps are stored as Double values and
 * mode or theme choices are stored as raw strings.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are used unchanged as serialized keys, and the nullable ids have
 * no defaults, so decoding still requires their keys by default.
 */
@Serializable
data class AnniversaryData(
    val uuid: String,
    val title: String,
    val note: String,
    val occurred_at: Double,
    val has_exact_time: Boolean,
    val time_zone_identifier: String,
    val recurrence: String,
    val card_theme_raw_value: String,
    val countdown_mode_raw_value: String,
    val sync_category_id: String?,
    val category_id: String?,
    val created_at: Double,
    val updated_at: Double
)
