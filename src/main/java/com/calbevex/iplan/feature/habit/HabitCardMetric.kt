/*
 * A named metric with a unit and its list of per-day summaries.
 */
package com.calbevex.iplan.feature.habit

data class HabitCardMetric(
    val name: String,
    val unit: String,
    val days: List<HabitCardMetricDay>,
)
