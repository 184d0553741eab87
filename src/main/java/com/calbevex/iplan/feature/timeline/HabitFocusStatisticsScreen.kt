/*
 * Shows how much focus time each habit took in one day, week or other period, as a pie chart and a
 * list. The chosen period and anchor date feed a window from start up to the next period's start;
 * each focus record is clipped to that window and summed per habit or title. Tabs, arrows and the
 * today button only change the saved period and epoch day, and every value is then derived again
 * from them.
 */
package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.SectionTitle
import java.time.LocalDate

/** Focus time per habit for a selected period, with an optional untracked-time segment. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HabitFocusStatisticsScreen(habitId: String?, actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    val firstWeekday = LocalAppPreferences.current.calendar.firstWeekday
    val today = LocalDate.now()
    var selected by rememberSaveable { mutableStateOf(FocusPeriod.Day) }
    // The anchor is kept as an epoch day Long so rememberSaveable can save it directly.
    var selectedEpoch by rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    var showUntracked by rememberSaveable { mutableStateOf(false) }
    val selectedDate = LocalDate.ofEpochDay(selectedEpoch)
    val start = selected.start(selectedDate, firstWeekday)
    // The end is the next period's start and is excluded, so the window is half-open from start up
    // to end.
    val end = selected.offset(start, 1L)
    val currentPeriodStart = selected.start(today, firstWeekday)
    val windowStart = start.startSeconds()
    val windowEnd = end.startSeconds()
    val palette = listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.secondary)
    // Records with a blank habit_id are grouped by focusTitle instead, so focus records without a
    // habit still get their own row.
    val totals = snapshot.get(CoreKind.FocusRecord)
        .filter { habitId == null || it.text("habit_id") == habitId }
        .groupBy { it.text("habit_id").ifBlank { focusTitle(it, snapshot) } }
        .map { (idOrTitle, records) ->
            val habit = snapshot.find(CoreKind.Habit, idOrTitle)
            // Masking to 0xFFFFFF and OR-ing in 0xFF000000 forces full opacity. With no matching
            // habit or color, floorMod keeps negative hash codes in range: a hash of -4 picks
            // palette[2].
            val color = habit?.number("color")?.toLong()?.and(0xFFFFFF)?.let { Color(0xFF000000L or it) }
                ?: palette[Math.floorMod(idOrTitle.hashCode(), palette.size)]
            // Only the part of each record inside the period window counts
            val secs = records.sumOf { record ->
                val s = record.number("start_at") ?: return@sumOf 0.0
                val d = record.number("duration")?.toDouble() ?: 0.0
                (minOf(windowEnd.toDouble(), s + d) - maxOf(windowStart.toDouble(), s)).coerceAtLeast(0.0)
            }
            FocusTotal(habit?.title ?: focusTitle(records.first(), snapshot), secs, color)
        }.filter { it.duration > 0 }.sortedByDescending { it.duration }
    val used = totals.sumOf { it.duration }
    // The untracked time is the window length minus clipped focus time. A window of 86400 with
    // 3600 used leaves 82800.
    val idle = (end.startSeconds() - windowStart - used).coerceAtLeast(0.0)
    val displayedTotals = if (showUntracked && idle > 0) totals + FocusTotal("未记录时间", idle, MaterialTheme.colorScheme.outlineVariant) else totals

    PageScaffold("时长统计", actions.back) {
        PrimaryTabRow(selectedTabIndex = FocusPeriod.entries.indexOf(selected)) {
            // Changing the period also resets the anchor to today.
            FocusPeriod.entries.forEach { period -> Tab(selected = selected == period, onClick = { selected = period; selectedEpoch = today.toEpochDay() }, text = { Text(period.label) }) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ selectedEpoch = selected.offset(start, -1L).toEpochDay() }, content = { Text("‹") })
            // Multi-day periods show the last included day, since end itself is excluded.
            Text(if (selected == FocusPeriod.Day) start.toString() else "$start – ${end.minusDays(1L)}", Modifier.weight(1f))
            // Stepping forward stops at the current period.
            TextButton({ selectedEpoch = selected.offset(start, 1L).toEpochDay() }, enabled = start < currentPeriodStart, content = { Text("›") })
        }
        if (start != currentPeriodStart) TextButton({ selectedEpoch = today.toEpochDay() }, content = { Text("回到今天") })
        SuperItemGroup { SuperItemRow("显示未记录时间", SuperItemType.Toggle(showUntracked) { showUntracked = it }) }
        // With untracked time shown and idle above zero, the list is never empty, so the chart can
        // hold only the untracked slice.
        if (displayedTotals.isEmpty()) EmptyState("本期没有专注记录", "选择其他日期查看历史。")
        else {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(180.dp)) {
                    val totalForChart = displayedTotals.sumOf { it.duration }
                    // The arcs start at -90 degrees, which is the top of the circle, and each
                    // sweep is its share of 360: totals of 3000 and 1000 give 270 and 90 degrees.
                    var current = -90f
                    displayedTotals.forEach { item -> val sweep = (item.duration / totalForChart * 360).toFloat(); drawArc(item.color, current, sweep, useCenter = true); current += sweep }
                }
            }
            // The sum uses totals rather than displayedTotals, so untracked time is never counted
            // in the recorded total.
            SectionTitle("已记录时长", durationText((totals.sumOf { it.duration }).toLong()))
            SuperItemGroup { displayedTotals.forEach { total -> SuperItemRow(total.label, SuperItemType.RightText(durationText(total.duration.toLong()))) } }
        }
        // When a habitId is given, the full record list opens for that entity rather than the
        // whole page.
        TextButton(onClick = { habitId?.let { actions.openEntity(PageId.FocusRecords, it) } ?: actions.openPage(PageId.FocusRecords) }, content = { Text("查看全部") })
    }
}
