/*
 * Maps each tab of the habit detail screen to the habit section it shows and its title resource.
 */
package com.calbevex.iplan.feature.habit

import androidx.annotation.StringRes
import com.calbevex.iplan.R

internal enum class HabitDetailSection(
    val feature: HabitSection,
    @param:StringRes val title: Int,
) {
    CheckIn(HabitSection.CheckIn, R.string.habit_detail_checkin_title),
    /**
     * The Focus tab is backed by the Timer section, so the tab and section names differ here.
     */
    Focus(HabitSection.Timer, R.string.habit_detail_focus_title),
    Metric(HabitSection.Metric, R.string.habit_detail_metric_tab_title),
}
