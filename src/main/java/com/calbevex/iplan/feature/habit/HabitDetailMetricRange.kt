/*
 * Lists the time windows offered for metric data; unlike the focus ranges, every entry has a
 * non-null day count.
 */
package com.calbevex.iplan.feature.habit

import androidx.annotation.StringRes
import com.calbevex.iplan.R

enum class HabitDetailMetricRange(
    val dayCount: Int,
    @param:StringRes val title: Int,
) {
    Recent30Days(30, R.string.habit_detail_range_recent_30_days),
    Recent90Days(90, R.string.habit_detail_range_recent_90_days),
    /**
     * Months and the year are fixed day counts, 180 and 365, rather than calendar spans.
     */
    RecentSixMonths(180, R.string.habit_detail_range_recent_6_months),
    RecentOneYear(365, R.string.habit_detail_range_recent_1_year),
}
