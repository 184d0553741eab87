/*
 * Serializable definition of a metric, holding a name and unit, optionally linked to a habit id.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class HabitMetricData(
    val uuid: String,
    val habit_id: String?,
    val name: String,
    val unit: String
)
