package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.Feature
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

private val DetailFocusGap = 8.dp
private val DetailFocusPlotHeight = 100.dp
private val DetailTimerGap = 12.dp
private val DetailTimerHeight = 44.dp
private val DetailTimerWidth = 120.dp
private val DetailTimerShape = RoundedCornerShape(12.dp)
private val DetailTimerIconSize = 12.dp
private val DetailTimerIconGap = 5.dp
private val DetailTimerSize = 14.sp

@Composable
fun HabitDetailFocus(habit: LocalEntity, today: LocalDate, actions: ScreenActions) {
    val store = LocalDataStoreOwner.current
    val preferences = LocalAppPreferences.current
    val data = LocalCoreSnapshot.current
    val sessions = remember(data, habit.id) { data.related(CoreKind.FocusRecord, "habit_id", habit.id) }
    val selectedRange = preferences.habitDetailFocusRange
    // Without a fixed range, span from the first recorded session, but at least 30 days.
    val rangeDays = selectedRange.dayCount ?: remember(sessions, today) {
        // Sessions without start_at are skipped. With no dated session the range falls back to 30
        // days.
        val first = sessions.mapNotNull { it.number("start_at")?.habitDay() }.minOrNull()
            ?: return@remember 30
        (ChronoUnit.DAYS.between(first, today) + 1).coerceAtLeast(30).toInt()
    }
    // Inclusive of today, so 30 days starts 29 days back.
    val startDate = today.minusDays((rangeDays - 1).toLong())
    val focusSeconds = remember(sessions, startDate, rangeDays) {
        habitCardFocusDurations(sessions, startDate, rangeDays)
    }
    // A running timer only counts here if it belongs to this habit.
    val timer = store.runningHabit?.takeIf { it.habitId == habit.id }
    val timerTick by rememberHabitTime(timer)
    val locale = LocalConfiguration.current.locales[0]
    // Cleared when the range, habit or start date changes, so an old index is not carried over to
    // a different day series.
    var focusInspection by remember(selectedRange, habit.id, startDate) { mutableStateOf<ChartInspection?>(null) }

    HabitDetailRangeHeader(
        R.string.habit_detail_focus_title,
        selectedRange,
        HabitDetailFocusRange.entries,
        HabitDetailFocusRange::label,
        preferences::updateHabitDetailFocusRange,
    )
    Spacer(Modifier.height(DetailFocusGap))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(DetailFocusPlotHeight)
            .chartInspection(focusSeconds.size, false) { focusInspection = it }
            .clickable(role = Role.Button, onClick = { actions.openFeature(Feature.Timeline) }),
    ) {
        HabitCardFocusChart(
            focusSeconds,
            habit.habitColor(IPlanColors.actionBlue),
            Modifier.matchParentSize(),
            focusInspection?.index,
        )
        focusInspection?.let { inspection ->
            val date = startDate.plusDays(inspection.index.toLong())
            val duration = shortHabitDuration(focusSeconds[inspection.index].toDouble())
            ChartTooltip(
                detailDate(date, locale, date.year != today.year) + "\n" + duration,
                inspection.touch,
            )
        }
    }
    Spacer(Modifier.height(DetailTimerGap))
    // An archived habit cannot start a new timer, but a timer already running on it can still be
    // stopped. Both are blocked while the store is busy.
    val canToggleTimer = !store.busy && (!habit.flag("is_archived") || timer != null)
    // Elapsed whole seconds, frozen at stoppedAtMillis once set, otherwise measured to the current
    // tick. Clamped at zero so a start time later than the tick never shows negative. For example,
    // a start of 1000 ms and a tick of 126500 ms give 125 s.
    val elapsed = timer?.let { ((it.stoppedAtMillis ?: timerTick) - it.startedAtMillis).coerceAtLeast(0) / 1000 }
    // Minutes never roll into hours, so 3600 s reads "60:00". Locale.ROOT keeps the digits ASCII
    // whatever the device locale.
    val timerLabel = elapsed?.let { seconds -> "%02d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60) }
        ?: stringResource(R.string.timeline_start_timer_title)
    val timerActionDescription = stringResource(
        if (timer == null) R.string.habit_card_timer_start else R.string.habit_card_timer_stop,
    )
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            modifier = Modifier
                .width(DetailTimerWidth)
                .height(DetailTimerHeight)
                .clip(DetailTimerShape)
                .alpha(if (canToggleTimer) 1f else 0.5f)
                .background(IPlanColors.actionBlue)
                .semantics { contentDescription = timerActionDescription }
                .clickable(enabled = canToggleTimer, role = Role.Button) { store.toggleHabitTimer(habit) },
            horizontalArrangement = Arrangement.spacedBy(DetailTimerIconGap, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Stop square while the timer runs, play triangle otherwise.
            Canvas(Modifier.size(DetailTimerIconSize)) {
                if (timer != null) {
                    drawRoundRect(Color.White, cornerRadius = CornerRadius(size.width * .1f))
                } else {
                    drawPath(Path().apply { moveTo(0f, 0f); lineTo(size.width, size.height / 2f); lineTo(0f, size.height); close() }, Color.White)
                }
            }
            // Tabular figures keep each digit the same width, so the running label does not jitter
            // as it ticks.
            Text(timerLabel, color = Color.White, style = TextStyle(fontSize = DetailTimerSize, fontWeight = FontWeight.SemiBold, fontFeatureSettings = if (timer != null) "tnum" else null), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
    }
}
