/*
 * Summary of a planner: its id and title with plan and task counts, not marked @Serializable.
 */
package com.calbevex.iplan.data

data class PlannerSummary(
    val id: String,
    val title: String,
    val planCount: Int,
    val taskCount: Int,
)
