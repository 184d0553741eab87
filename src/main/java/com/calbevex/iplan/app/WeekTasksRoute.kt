/*
 * Serializable value requiring a weekStart string, with date optional and null unless given.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data class WeekTasksRoute(
    val date: String? = null,
    val weekStart: String,
)
