/*
 * Holds one serializable habit goal record, linked to a habit by habit_id, with a target count and
 * timestamps.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class HabitGoalData(
    val uuid: String,
    val habit_id: String,
    val period_mode: String,
    val start_date: String?,
    val end_date: String?,
    val participation_mode: String,
    val weekdays_json: List<Int>,
    val requirement_mode: String,
    val requirement_scope: String?,
    val target_count: Long,
    val created_at: Double,
    val updated_at: Double
)
