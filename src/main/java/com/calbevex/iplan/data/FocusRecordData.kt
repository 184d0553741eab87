/*
 * Serializable record of one focus session, tied to a habit through habit_id.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class FocusRecordData(
    val uuid: String,
    val habit_id: String,
    val name: String?,
    val start_at: Double,
    val duration: Double,
    val is_forward: Boolean
)
