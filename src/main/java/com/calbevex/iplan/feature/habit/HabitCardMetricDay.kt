/*
 * A per-day summary of one metric: its index, minimum, maximum, average and record count.
 */
package com.calbevex.iplan.feature.habit

import java.time.LocalDate

data class HabitCardMetricDay(
    val index: Int,
    val minimum: Double,
    val maximum: Double,
    val average: Double,
    val recordCount: Int,
    val singleRecordDate: LocalDate?,
)
