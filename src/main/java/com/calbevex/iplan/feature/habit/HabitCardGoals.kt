/*
 * Builds the goal rows shown on a habit card and draws them under a header. habitCardGoals orders
 * the goals and loads each goal's status JSON from the repository in a coroutine. In active mode
 * it keeps only not_started and in_progress goals, then turns each goal and its status into rule
 * text, result text, a colour and an optional progress fraction through habitCardGoal.
 * goalWeekdayLabel shortens the selected weekdays for the rule text. HabitCardGoalSection renders
 * the finished list with dividers and progress bars.
 */
package com.calbevex.iplan.feature.habit

import android.icu.text.ListFormatter
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Composable
fun habitCardGoals(
    goals: List<LocalEntity>,
    repository: CoreRepository,
    revision: ULong,
    today: LocalDate, firstWeekday: Int,
    mode: HabitGoalCardMode = HabitGoalCardMode.Active,
): List<HabitCardGoal> {
    // In active mode a blank end_date is replaced by "9999-12-31", so open-ended goals sort after
    // dated ones. ISO date strings compare in date order; ties fall back to start_date, then id.
    // Other modes keep the caller's order.
    val sortedGoals = remember(goals, mode) {
        if (mode == HabitGoalCardMode.Active) {
            goals.sortedWith(compareBy({ it.text("end_date").ifEmpty { "9999-12-31" } }, { it.text("start_date") }, { it.id }))
        } else goals
    }
    // produceState starts from an empty list, so no goals show until the repository answers. It
    // reloads whenever any key changes, and a new revision forces a reload after data edits.
    val statuses by produceState(emptyList<HabitGoalStatus>(), sortedGoals, revision, today, firstWeekday, mode) {
        value = sortedGoals.mapNotNull { goal ->
            try {
                // Draft mode computes status from the unsaved entity itself; other modes look up
                // the stored goal by id.
                val status = if (mode == HabitGoalCardMode.Draft) repository.draftHabitGoalStatus(goal, firstWeekday)
                    else repository.goalStatus(goal.id, firstWeekday)
                // In active mode, goals with any other lifecycle, or none at all, are dropped.
                // Other modes keep every goal whose status loaded.
                if (mode != HabitGoalCardMode.Active || status["lifecycle"]?.jsonPrimitive?.contentOrNull in setOf("not_started", "in_progress")) {
                    HabitGoalStatus(goal, status)
                } else null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops when keys change or the card
                // leaves composition, instead of the generic catch below swallowing it.
                throw e
            } catch (e: Exception) {
                // A goal whose status fails to load is logged and left out, and the remaining
                // goals still show.
                Log.w("HabitCardGoals", "读取目标进度失败", e)
                null
            }
        }
    }
    return statuses.map { (goal, status) -> habitCardGoal(goal, status, today) }
}

@Composable
private fun habitCardGoal(goal: LocalEntity, status: JsonObject, today: LocalDate): HabitCardGoal {
    // Per-day wording wins over scope, and an unknown scope falls back to the range-total wording.
    // A non-numeric target_count becomes 0.
    val perDay = goal.text("requirement_mode") == "per_day"; val scope = goal.text("requirement_scope")
    val count = goal.text("target_count").toLongOrNull() ?: 0L
    var rule = stringResource(when {
        perDay -> R.string.habit_goal_card_daily
        scope == "week" -> R.string.habit_goal_card_weekly
        scope == "month" -> R.string.habit_goal_card_monthly
        else -> R.string.habit_goal_card_compact_range_total
    }, count)
    // The weekday list is cleaned of non-integer entries and values outside 1..7, then
    // deduplicated and sorted. Numbers follow DayOfWeek, where Monday is 1.
    val weekdays = (goal.data["weekdays_json"] as? JsonArray).orEmpty().mapNotNull { it.jsonPrimitive.intOrNull }
        .filter { it in 1..7 }.distinct().sorted()
    // The day names appear only when participation is weekdays and the selection is a strict,
    // non-empty subset. Per-day goals get new text built from the days and count; other goals wrap
    // the existing rule.
    if (goal.text("participation_mode") == "weekdays" && weekdays.isNotEmpty() && weekdays.size != 7) {
        val days = goalWeekdayLabel(weekdays)
        rule = if (perDay) stringResource(R.string.habit_goal_card_compact_selected_daily, days, count)
            else stringResource(R.string.habit_goal_card_compact_selected_rule, days, rule)
    }
    // Not-started, ended and completed goals return early with fixed text and no progress.
    // in_progress and unknown values fall through.
    when (status["lifecycle"]?.jsonPrimitive?.contentOrNull) {
        "not_started" -> {
            val start = LocalDate.parse(goal.text("start_date"))
            // The day gap is from today to the start date; for example, today the 10th and a start
            // on the 13th gives 3.
            return HabitCardGoal(goal, rule, stringResource(R.string.habit_goal_card_starts, ChronoUnit.DAYS.between(today, start)), GoalInactiveColor, null)
        }
        "ended_incomplete" -> return HabitCardGoal(goal, rule, stringResource(R.string.habit_goal_card_ended), GoalInactiveColor, null)
        "completed" -> return HabitCardGoal(goal, rule, stringResource(R.string.habit_goal_card_completed), GoalResultColor, null)
    }
    val bounded = goal.text("period_mode") == "bounded"
    // Bounded goals measure the whole range through "overall"; other goals measure the current
    // period through "current".
    val period = status[if (bounded) "overall" else "current"] as? JsonObject
    val completed = period?.get("completed")?.jsonPrimitive?.longOrNull ?: 0L
    val required = period?.get("required")?.jsonPrimitive?.longOrNull ?: 0L
    val participates = status["today_participates"]?.jsonPrimitive?.booleanOrNull == true
    // For example, 3 completed of 4 required gives 0.75, and over-completion is clamped to 1. When
    // required is 0, the quotient is discarded. It is also discarded for an unbounded per-day goal
    // when today does not participate.
    val progress = (completed.toDouble() / required).toFloat().coerceIn(0f, 1f)
        .takeIf { required > 0 && (bounded || !perDay || participates) }
    if (progress == null) {
        // A missing period or a bounded goal reads as unavailable. Otherwise per-day goals say
        // today is excluded, and the rest say there is no participation.
        val key = if (period == null || bounded) R.string.habit_goal_card_unavailable
            else if (perDay) R.string.habit_goal_card_compact_today_excluded
            else R.string.habit_goal_card_compact_no_participation
        return HabitCardGoal(goal, rule, stringResource(key), GoalInactiveColor, null)
    }
    if (!bounded && period?.get("achieved")?.jsonPrimitive?.booleanOrNull == true) {
        // Any scope other than week or month, including per-day, uses the today-done wording.
        val key = when (scope) { "week" -> R.string.habit_goal_card_compact_week_done; "month" -> R.string.habit_goal_card_compact_month_done; else -> R.string.habit_goal_card_compact_today_done }
        return HabitCardGoal(goal, rule, stringResource(key), GoalResultColor, progress)
    }
    // Each of these strings takes completed and required as its format arguments.
    val key = when { bounded -> R.string.habit_goal_card_compact_overall; scope == "week" -> R.string.habit_goal_card_week; scope == "month" -> R.string.habit_goal_card_month; else -> R.string.habit_goal_card_today }
    // This extra value is kept only for bounded goals and for per-day goals that take part every
    // day. Those per-day goals either use a participation mode other than weekdays or have all
    // seven days selected.
    val showProgress = progress.takeIf { bounded || (perDay && (weekdays.size == 7 || goal.text("participation_mode") != "weekdays")) }
    return HabitCardGoal(goal, rule, stringResource(key, completed, required), GoalResultColor, progress, showProgress)
}

@Composable
private fun goalWeekdayLabel(days: List<Int>): String {
    // The first configured locale drives both the day names and the list joining.
    val locale = LocalConfiguration.current.locales[0]
    val names = days.map { DayOfWeek.of(it).getDisplayName(java.time.format.TextStyle.SHORT, locale) }
    val parts = ArrayList<String>()
    var start = 0
    // A run closes where the next day is not consecutive. Runs of three or more become a range
    // string, and shorter runs are listed singly. For example, [1,2,3,5,6] gives the Mon–Wed
    // range, Fri and Sat. Sunday does not wrap around to Monday.
    days.indices.forEach { index ->
        if (index == days.lastIndex || days[index + 1] != days[index] + 1) {
            if (index - start >= 2) parts += stringResource(R.string.habit_goal_card_compact_weekday_range, names[start], names[index])
            else parts += names.subList(start, index + 1)
            start = index + 1
        }
    }
    // ListFormatter joins the parts with the locale's separators and final conjunction.
    return ListFormatter.getInstance(locale).format(parts)
}

@Composable
fun HabitCardGoalSection(goals: List<HabitCardGoal>) {
    Spacer(Modifier.height(GoalTopGap))
    Text(stringResource(R.string.habit_goal_title), color = habitCardSecondary, style = TextStyle(fontSize = GoalHeaderSize, fontWeight = FontWeight.SemiBold))
    Spacer(Modifier.height(GoalHeaderGap))
    goals.forEachIndexed { index, goal ->
        if (index > 0) {
            Spacer(Modifier.height(GoalDividerGap))
            // Dividing 1.dp by density yields one physical pixel, a hairline on any screen.
            HorizontalDivider(thickness = 1.dp / LocalDensity.current.density, color = GoalTrack)
            Spacer(Modifier.height(GoalDividerGap))
        }
        Text(goal.rule, color = habitCardInk, style = TextStyle(fontSize = GoalRuleSize, fontWeight = FontWeight.Medium))
        Spacer(Modifier.height(GoalRuleGap))
        Text(goal.result, color = goal.resultColor, style = TextStyle(fontSize = GoalResultSize))
        goal.progress?.let { progress ->
            Spacer(Modifier.height(GoalProgressGap))
            // The outer box is the full-width track, and the inner box fills the progress
            // fraction. Clipping the outer box also rounds the fill's ends.
            Box(Modifier.fillMaxWidth().height(GoalProgressHeight).clip(GoalProgressShape).background(GoalTrack)) {
                Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(IPlanColors.actionBlue))
            }
        }
    }
}

private val GoalTopGap = 12.dp
private val GoalHeaderGap = 6.dp
private val GoalDividerGap = 8.dp
private val GoalRuleGap = 2.dp
private val GoalProgressGap = 6.dp
private val GoalProgressHeight = 4.dp
/**
 * A radius of half the height gives the bar pill-shaped ends.
 */
private val GoalProgressShape = RoundedCornerShape(GoalProgressHeight / 2f)
private val GoalHeaderSize = 11.sp
private val GoalRuleSize = 12.sp
private val GoalResultSize = 11.sp
/**
 * GoalTrack is shared by the dividers and the progress-bar track.
 */
private val GoalTrack = Color.Black.copy(alpha = 0.10f)
private val GoalResultColor = Color(0xFF353535)
private val GoalInactiveColor = Color(0xFF808080)
