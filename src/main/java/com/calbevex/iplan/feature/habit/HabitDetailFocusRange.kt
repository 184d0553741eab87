/*
 * Lists the time windows offered for focus data, pairing each with a day count and a title string
 * resource.
 */
package com.calbevex.iplan.feature.habit

import androidx.annotation.StringRes
import com.calbevex.iplan.R

enum class HabitDetailFocusRange(
    val dayCount: Int?,
    @param:StringRes val title: Int,
) {
    Recent30Days(30, R.string.habit_detail_range_recent_30_days),
    Recent90Days(90, R.string.habit_detail_range_recent_90_days),
    /**
     * A null day count marks the unbounded range, so callers must handle null instead of a number.
     */
    All(null, R.string.habit_detail_range_all),
}
