/*
 * Selectable plan entry with its counts of unfinished and completed tasks.
 */
package com.calbevex.iplan.feature.task

data class PlanSelectionOption(
    val id: String,
    val title: String,
    val unfinishedCount: Int,
    val completedCount: Int
)
