package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.RunningHabitSession
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Shared spacing and day shape for habit surfaces. */
internal val HabitInset = 16.dp
internal val DayGap = 8.dp
internal val DayShape = RoundedCornerShape(8.dp)

/** The calendar day of an epoch-seconds instant in [zone]. */
internal fun Double.habitDay(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    Instant.ofEpochMilli((this * 1000).toLong()).atZone(zone).toLocalDate()

/** The row's stored `color` field as an opaque color, or [fallback] while it is unset. */
internal fun LocalEntity.habitColor(fallback: Color): Color =
    number("color")?.let { Color((it.toLong() and 0xFFFFFF) or 0xFF000000) } ?: fallback

/**
 * Wall-clock millis, ticking every 500 ms while [session] is still running,
 * and no longer ticking once it stops or when there is no session.
 */
@Composable
internal fun rememberHabitTime(session: RunningHabitSession?): State<Long> =
    produceState(System.currentTimeMillis(), session) {
        value = System.currentTimeMillis()
        // stoppedAtMillis is read on every tick, and the loop ends once it is set. A new session
        // restarts the producer.
        while (session != null && session.stoppedAtMillis == null) {
            delay(500)
            value = System.currentTimeMillis()
        }
    }

/** A session's elapsed time, frozen at its stop point once stopped. */
internal fun RunningHabitSession.elapsedLabel(nowMillis: Long): String {
    val endMillis = stoppedAtMillis ?: nowMillis
    // Negative spans clamp to 00:00:00. Hours do not wrap at 24, so 90000 s shows as "25:00:00".
    val totalSeconds = ((endMillis - startedAtMillis).coerceAtLeast(0) / 1000)
    return "%02d:%02d:%02d".format(
        Locale.ROOT,
        totalSeconds / 3600,
        totalSeconds / 60 % 60,
        totalSeconds % 60,
    )
}

/** Check-in count per day, read through each record's `check_in_at`. */
internal fun checkInCounts(records: List<LocalEntity>): Map<LocalDate, Int> =
    records.mapNotNull { it.number("check_in_at") }.groupingBy { it.habitDay() }.eachCount()

/**
 * The days to show for [month], padded so the first day lands in its
 * weekday column, one [LocalDate?] per cell (null marks the padding before
 * and after the month).
 *
 * [firstDay] is the ISO weekday value (1 = Monday … 7 = Sunday) shown in
 * column one; the padding is measured from that day.
 */
internal fun monthGrid(month: YearMonth, firstDay: Int): List<LocalDate?> {
    // The +7 keeps the difference non-negative before the modulo. A month starting on Wednesday
    // (3) with firstDay 1 gets (3 - 1 + 7) % 7 = 2 leading nulls, and with firstDay 3 it gets
    // none.
    val padding = (month.atDay(1).dayOfWeek.value - firstDay + 7) % 7
    // This rounds up to whole weeks. For example, 31 days plus 2 padding cells gives (33 + 6) / 7
    // * 7 = 35 cells, and the trailing cells are null.
    val cells = (month.lengthOfMonth() + padding + 6) / 7 * 7
    return List(cells) { index ->
        val day = index - padding + 1
        if (day in 1..month.lengthOfMonth()) month.atDay(day) else null
    }
}

/**
 * Values are sorted ascending by `recorded_at`, and rows without it sort first.
 */
internal fun metricValues(snapshot: CoreSnapshot, metric: LocalEntity): List<LocalEntity> =
    snapshot.related(CoreKind.HabitMetricRecord, "metric_id", metric.id)
        .sortedBy { it.number("recorded_at") }

/**
 * Per-day duration over the most recent [days] days. Durations are prorated
 * into each covered calendar day, so sessions that cross midnight count on
 * both sides.
 */
internal fun dailyDuration(records: List<LocalEntity>, days: Int): List<Double> {
    val today = LocalDate.now()
    val zone = ZoneId.systemDefault()
    val intervals = records.mapNotNull { record ->
        val start = record.number("start_at") ?: return@mapNotNull null
        // A record without `duration` becomes a zero-length interval, so it adds nothing to any
        // day.
        start to start + (record.number("duration") ?: 0.0)
    }
    return List(days) { index ->
        val day = today.minusDays((days - index - 1).toLong())
        // Day bounds come from the zone, so a daylight-saving day spans 23 or 25 hours of seconds.
        val from = day.atStartOfDay(zone).toEpochSecond().toDouble()
        val to = day.plusDays(1).atStartOfDay(zone).toEpochSecond().toDouble()
        // Each interval adds only its overlap with [from, to). A session outside the day adds 0,
        // and one from 23:30 lasting 3600 s adds 1800 s to each of two days.
        intervals.sumOf { (start, end) ->
            (minOf(end, to) - maxOf(start, from)).coerceAtLeast(0.0)
        }
    }
}

/**
 * Compact chart for a numeric series, drawn as bars or as a line.
 * [positions] (0..1 across the width) places each value; empty positions
 * fall back to even spacing.
 *
 * Tapping selects a sample, draws a crosshair through it and shows its
 * entry from [labels] (parallel to [values]) above the plot; tapping the
 * same sample again clears the selection.
 */
@Composable
internal fun HabitChart(
    values: List<Double>,
    tint: Color,
    bars: Boolean,
    modifier: Modifier,
    labels: List<String> = emptyList(),
    positions: List<Float> = emptyList(),
) {
    val axisColor = MaterialTheme.colorScheme.outlineVariant
    // Selection is keyed to the labels so a stale index is dropped when they change.
    val selected = remember(labels) { mutableStateOf<Int?>(null) }
    val tapModifier = if (labels.isEmpty()) Modifier else Modifier.pointerInput(labels, positions) {
        detectTapGestures { offset ->
            val fraction = (offset.x / size.width).coerceIn(0f, 1f)
            val index = if (positions.isEmpty()) {
                (fraction * labels.size - 0.5f).roundToInt().coerceIn(labels.indices)
            } else {
                positions.indices.minByOrNull { abs(positions[it] - fraction) }
            }
            // Tapping the selected sample again sets the selection back to null.
            selected.value = index.takeIf { selected.value != index }
        }
    }
    Box(modifier.fillMaxWidth().then(tapModifier)) {
        Canvas(Modifier.matchParentSize()) {
            // This guards against dividing by zero when the series is empty.
            val step = size.width / values.size.coerceAtLeast(1)
            // Bars start at zero; lines span the series' own range.
            val floor = if (bars) 0.0 else values.minOrNull() ?: 0.0
            val range = (values.maxOrNull() ?: 0.0) - floor
            // A flat series has zero range, so it uses 1 to avoid dividing by zero.
            val span = if (range > 0) range else 1.0
            // Lines keep a 10% margin at top and bottom; bars fill the full height.
            val y = { value: Double -> size.height * (0.9f - ((value - floor) / span).toFloat() * 0.8f) }
            // A zero value lands on the bottom edge and the maximum reaches the top.
            val yBar = { value: Double -> size.height * (1 - ((value - floor) / span).toFloat()) }
            // Baseline along the bottom edge.
            drawLine(
                axisColor,
                Offset(0f, size.height),
                Offset(size.width, size.height),
                strokeWidth = 1.dp.toPx(),
            )
            selected.value?.let {
                val x = xAt(positions, step, it)
                drawLine(
                    axisColor,
                    Offset(x, 0f),
                    Offset(x, size.height),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            if (bars) {
                values.forEachIndexed { index, value ->
                    val x = xAt(positions, step, index)
                    drawLine(
                        tint,
                        Offset(x, size.height),
                        Offset(x, yBar(value)),
                        strokeWidth = step * 0.65f,
                    )
                }
            } else {
                val points = values.indices.map { index ->
                    Offset(xAt(positions, step, index), y(values[index]))
                }
                points.zipWithNext { a, b ->
                    drawLine(tint, a, b, strokeWidth = 2.dp.toPx())
                }
                points.forEach { drawCircle(tint, radius = 3.dp.toPx(), center = it) }
            }
        }
        // No label shows when the selected index is past the end of [labels].
        selected.value?.let { index ->
            labels.getOrNull(index)?.let { label ->
                Surface(
                    Modifier.align(Alignment.TopCenter),
                    shape = DayShape,
                    shadowElevation = 2.dp,
                ) {
                    Text(
                        label,
                        Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * An index without a position falls back to its slot centre. With step 40, index 2 sits at x =
 * 100.
 */
private fun DrawScope.xAt(positions: List<Float>, step: Float, index: Int): Float =
    positions.getOrNull(index)?.let { size.width * it } ?: step * (index + 0.5f)
