/*
 * Lists the serializable home pages, each pairing a display title, owning Feature and icon, and
 * bundles them into labelled groups in display order.
 */
package com.calbevex.iplan.app

import com.calbevex.iplan.ui.components.AppIcon
import kotlinx.serialization.Serializable

@Serializable
enum class HomePage(
    val title: String,
    val feature: Feature,
    val icon: AppIcon,
    val todoMode: Int = 0,
) {
    Week("周视图", Feature.Todo, AppIcon.TodoWeek),
    Calendar("日历", Feature.Todo, AppIcon.TodoMonth, 1),
    Plan("计划", Feature.Todo, AppIcon.TodoPlanList, 2),
    Inbox("收集箱", Feature.Todo, AppIcon.TodoInbox, 3),
    Habit("习惯", Feature.Records, AppIcon.HomeHabit),
    Timeline("时间线", Feature.Timeline, AppIcon.HomeTimeline),
    Note("笔记", Feature.Notes, AppIcon.HomeNote),
    Anniversary("纪念日", Feature.Anniversary, AppIcon.HomeAnniversary),
    Review("复盘", Feature.Review, AppIcon.HomeReview);

    companion object {
        val defaults = listOf(Week, Calendar, Plan, Inbox)

        val groups = listOf(
            "待办" to defaults,
            "记录" to listOf(Habit, Timeline),
            "其它" to listOf(Note, Anniversary, Review),
        )
    }
}
