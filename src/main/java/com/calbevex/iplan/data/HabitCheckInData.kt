/*
 * Serializable record of one habit check-in, whose habit_id, resource_id and note may be null.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class HabitCheckInData(
    val uuid: String,
    val habit_id: String?,
    val check_in_at: Double,
    val resource_id: String?,
    val note: String?,
    val created_at: Double,
    val updated_at: Double
)
