/*
 * Serializable habit-record snapshot: a start time, plus stop time and zone left null by default.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class RunningHabitSession(
    val habitId: String,
    val recordId: String,
    val startedAtMillis: Long,
    val stoppedAtMillis: Long? = null,
    val stopTimeZone: String? = null,
)
