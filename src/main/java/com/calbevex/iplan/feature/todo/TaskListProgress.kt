/*
 * Renders a clickable progress card for a to-do list: a time bar when the plan has a valid
 * start/end range, and always a task-completion bar. A coroutine ticks every ProgressSwitchMillis,
 * refreshing the clock and a three-way mode that picks each bar's text. ProgressSection lays out
 * one titled bar, and decimal formats figures to one place.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.feature.task.TaskItem
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.delay

@Composable
fun TaskListProgress(
    tasks: List<TaskItem>,
    plan: LocalEntity?,
    onClick: () -> Unit,
) {
    // Mode 0 shows counts, 1 the daily target, and 2 today's completions. It only leaves 0 while
    // the range is valid.
    var mode by remember { mutableIntStateOf(0) }
    // This is held as state so each tick recomposes and recomputes timeFraction.
    var now by remember { mutableStateOf(Instant.now()) }
    val start = plan?.number("start_at")
    val end = plan?.number("end_at")
    // start and end are measured in epoch seconds below, so an empty or reversed range hides the
    // time bar and stops the rotation.
    val hasRange = start != null && end != null && end > start
    val finishedCount = tasks.count { it.finished }

    // While the plan has a time range, refresh the clock and rotate the displayed texts every 5 seconds.
    LaunchedEffect(hasRange) {
        // The effect is keyed on hasRange, so it restarts in mode 0 whenever the range appears or
        // disappears.
        mode = 0
        now = Instant.now()
        if (!hasRange) return@LaunchedEffect
        while (true) {
            delay(TodoListMetrics.ProgressSwitchMillis)
            now = Instant.now()
            mode = (mode + 1) % 3
        }
    }

    // This counts whole calendar days, with a minimum of 1, so a same-day range still yields a
    // usable length.
    val days = if (hasRange) ChronoUnit.DAYS.between(start!!.localDate(), end!!.localDate()).coerceAtLeast(1L) else 1L
    // This is the elapsed share of the range, clamped to 0..1. For example, start 0, end 864000
    // and now 216000 give 0.25, so with 10 days, spent is 2.5 and left is 7.5.
    val timeFraction = if (hasRange) ((now.epochSecond - start!!) / (end!! - start)).coerceIn(0.0, 1.0) else 0.0
    val spent = timeFraction * days
    val left = (days - spent).coerceAtLeast(0.0)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(TodoListMetrics.inset),
        verticalArrangement = Arrangement.spacedBy(TodoListMetrics.groupGap),
    ) {
        if (hasRange) {
            ProgressSection(
                title = "时间进度",
                value = if (mode == 0) "${decimal(spent)}/${days}天" else "剩余 ${decimal(left)} 天",
                fraction = timeFraction.toFloat(),
                color = TodoListMetrics.timeFill,
                days = days,
            )
        }
        // An empty task list gives fraction 0 instead of dividing by zero.
        ProgressSection(
            title = "任务进度",
            value = when (mode) {
                // Remaining tasks are divided by days left and rounded up to one decimal. For
                // example, 8 tasks over 7.5 days is 1.067, which becomes 1.1. left is floored at 1
                // so the final day does not inflate the target.
                1 -> "每天至少完成 ${decimal(ceil(((tasks.size - finishedCount) / left.coerceAtLeast(1.0)) * 10) / 10)} 个任务"
                // finishedAt must be an ISO local date-time or parse throws. Tasks without
                // finishedAt are skipped.
                2 -> "今天已完成 ${tasks.count { it.finished && it.finishedAt?.let(LocalDateTime::parse)?.toLocalDate() == LocalDate.now() }} 个任务"
                else -> "已完成 $finishedCount/${tasks.size}"
            },
            fraction = if (tasks.isEmpty()) 0f else finishedCount.toFloat() / tasks.size,
            color = TodoListMetrics.progressFill,
        )
    }
}

@Composable
private fun ProgressSection(title: String, value: String, fraction: Float, color: Color, days: Long = 1) {
    Column(verticalArrangement = Arrangement.spacedBy(TodoListMetrics.progressGap)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(title, color = TodoListMetrics.text80, fontSize = TodoListMetrics.titleSize, fontWeight = FontWeight.SemiBold)
            // The text animates only when its content changes.
            Crossfade(targetState = value, label = "progressText") { Text(it) }
        }
        HighlighterProgress(fraction = fraction, color = color, days = days)
    }
}

/**
 * The default locale may produce a comma separator.
 */
private fun decimal(value: Double) = String.format(Locale.getDefault(), "%.1f", value)
