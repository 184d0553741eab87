/*
 * Serializable single metric reading with a numeric value, comment and recorded_at, optionally
 * linked to a metric id.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class HabitMetricRecordData(
    val uuid: String,
    val metric_id: String?,
    val value: Double,
    val comment: String,
    val recorded_at: Double
)
