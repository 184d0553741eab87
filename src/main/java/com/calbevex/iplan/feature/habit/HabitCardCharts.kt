/*
 * Draws the small per-day charts on a habit card and builds their data from stored records.
 * habitCardFocusDurations sums each record's duration into a day slot counted from firstDay, and
 * HabitCardFocusChart draws that list as evenly spaced bars scaled to the largest value.
 * habitCardMetricDays groups finite recorded values into chart slots sorted by slot index, giving
 * each its minimum, maximum, average and count. HabitCardMetricChart adds a name and unit row
 * above those slots and hands them to HabitMetricPlot, which draws guides, min–max range bars and
 * a line through the averages. The metric plot always lays out HabitCardChartDays slots across its
 * width, and both data builders default to that many days.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbevex.iplan.R
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.theme.IPlanColors

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.min

/**
 * Number of chart slots; the metric plot puts slot 0 at the left edge and slot 29 at the right
 * edge.
 */
internal const val HabitCardChartDays = 30

private val FocusChartHeight = 60.dp

private val FocusBarMaxWidth = 24.dp

private val FocusSelectionStroke = 2.dp

/**
 * Gap between focus bars as a fraction of bar width, used only to size the bars; the gap actually
 * drawn is recomputed from the leftover width.
 */
private const val FocusBarSpacingRatio = 0.5f

/**
 * The tallest fill reaches 60% of the chart height, so even the peak bar leaves track visible
 * above it.
 */
private const val FocusBarMaxFill = 0.6f

private const val FocusBarTrackAlpha = 0.18f

private const val FocusBarFillAlpha = 0.8f

private val MetricItemHeight = 84.dp

private val MetricTitleHeight = 16.dp

private val MetricTitleInset = 4.dp

private val MetricTitleSize = 12.sp

private val MetricUnitSize = 10.sp

private val MetricLabelGap = 6.dp

private val MetricHorizontalInset = 8.dp

private val MetricVerticalInset = 10.dp

private val MetricGuideWidth = 0.5.dp

private val MetricGuideColor = Color.Black.copy(alpha = 0.16f)

private val MetricStroke = 1.5.dp

private val MetricPointRadius = 1.5.dp

private val MetricDashLength = 3.dp

private val MetricMinRangeWidth = 2.dp

private val MetricMaxRangeWidth = 8.dp

private val MetricDetailPointRadius = 2.5.dp

private val MetricSelectionRadius = 4.dp

private val MetricSelectionStroke = 1.5.dp

private const val MetricGuideCount = 4

private const val MetricRangeRatio = 0.55f

private const val MetricRangeAlpha = 0.25f

private const val MetricSolidAlpha = 0.85f

private const val MetricDashedAlpha = 0.5f

private const val MetricSelectionAlpha = 0.15f

@Composable
internal fun HabitCardFocusChart(
    durations: List<Double>,
    tint: Color,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .height(FocusChartHeight),
    selectedIndex: Int? = null,
) {
    Canvas(modifier = modifier) {
        val last = durations.lastIndex
        // An empty list draws nothing; last would be -1 and the width math below would go
        // negative.
        if (durations.isEmpty()) return@Canvas

        // Bar width solves n bars plus (n - 1) half-bar gaps equal to the width, capped at
        // FocusBarMaxWidth; e.g. 300px and 30 bars gives 300 / 44.5 ≈ 6.74px.
        val barWidth = (size.width / (durations.size + FocusBarSpacingRatio * last)).coerceAtMost(FocusBarMaxWidth.toPx())
        // Spreads the leftover width over the n - 1 spaces, so capped bars still span the full
        // width; e.g. (300 - 30 × 6.74) / 29 ≈ 3.37px. A single bar has no gap.
        val gap = if (last == 0) 0f else (size.width - durations.size * barWidth) / last
        // Zero whenever there are two or more bars, since bars and gaps then fill the width; it
        // only centers a lone bar.
        val left = (size.width - (durations.size * barWidth + last * gap)) / 2f
        val peak = durations.maxOrNull() ?: 0.0
        durations.forEachIndexed { index, value ->
            val x = left + index * (barWidth + gap)
            drawRoundRect(
                color = habitCardMuted.copy(alpha = FocusBarTrackAlpha),
                topLeft = Offset(x, 0f),
                size = Size(barWidth, size.height),
                cornerRadius = CornerRadius(min(barWidth, size.height) / 2f),
            )
            // Zero or negative values, and an all-zero list, draw only the track; the peak check
            // also keeps the division below from dividing by zero.
            if (value > 0 && peak > 0) {
                // Height is proportional to the peak; e.g. peak 50, value 25 and a 60px chart give
                // 60 × 0.5 × 0.6 = 18px, anchored to the bottom.
                val height = size.height * (value / peak).toFloat() * FocusBarMaxFill
                drawRoundRect(
                    color = tint.copy(alpha = FocusBarFillAlpha),
                    topLeft = Offset(x, size.height - height),
                    size = Size(barWidth, height),
                    cornerRadius = CornerRadius(min(barWidth, height) / 2f),
                )
            }
            // selectedIndex is a list position here. Zero-width bars get no outline, because it
            // would have no size.
            if (selectedIndex == index && barWidth > 0) {
                // The stroke is capped at half the bar width and inset by half its width, so the
                // outline stays inside the bar.
                val stroke = FocusSelectionStroke.toPx().coerceAtMost(barWidth / 2f)
                drawRoundRect(
                    color = IPlanColors.actionBlue,
                    topLeft = Offset(x + stroke / 2f, stroke / 2f),
                    size = Size(barWidth - stroke, size.height - stroke),
                    cornerRadius = CornerRadius((barWidth - stroke) / 2f),
                    style = Stroke(width = stroke),
                )
            }
        }
    }
}

/**
 * Returns dayCount totals, one per day from firstDay. Records without start_at or outside the
 * window are skipped, and each duration counts only toward its start day.
 */
internal fun habitCardFocusDurations(
    records: List<LocalEntity>,
    firstDay: LocalDate,
    dayCount: Int = HabitCardChartDays,
): List<Double> {
    // Days with no records stay at zero, so the list length is dayCount.
    val values = MutableList(dayCount) { 0.0 }
    records.forEach { record ->
        val start = record.number("start_at") ?: return@forEach
        val day = start.habitDay()
        val offset = java.time.temporal.ChronoUnit.DAYS.between(firstDay, day)
        if (offset in 0 until dayCount) {
            // Several records on one day are summed; a missing duration adds nothing and negatives
            // are clamped to zero.
            values[offset.toInt()] += (record.number("duration") ?: 0.0).coerceAtLeast(0.0)
        }
    }
    return values
}

/**
 * Fixed-height item with a name row and a plot area filling the rest; the name takes weight
 * without fill, so a long name ellipsizes while the unit keeps its space.
 */
@Composable
internal fun HabitCardMetricChart(
    metric: HabitCardMetric,
    tint: Color,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(MetricItemHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(MetricTitleHeight)
                .padding(start = MetricTitleInset),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = metric.name,
                modifier = Modifier.weight(1f, fill = false),
                color = habitCardInk.copy(alpha = 0.7f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(
                    fontSize = MetricTitleSize,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            if (metric.unit.isNotEmpty()) {
                Text(
                    text = metric.unit,
                    modifier = Modifier.padding(end = MetricLabelGap),
                    color = habitCardSecondary,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = MetricUnitSize,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // A metric with no slots shows a placeholder text instead of an empty canvas.
            if (metric.days.isEmpty()) {
                Text(
                    text = stringResource(R.string.habit_metric_chart_no_data),
                    color = habitCardSecondary,
                    style = TextStyle(
                        fontSize = MetricUnitSize,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            } else {
                HabitMetricPlot(
                    days = metric.days,
                    tint = tint,
                    modifier = Modifier
                        .matchParentSize()
                        .padding(
                            horizontal = MetricHorizontalInset,
                            vertical = MetricVerticalInset,
                        ),
                )
            }
        }
    }
}

/**
 * Builds one HabitCardMetricDay per occupied slot. Slots without records are absent rather than
 * empty, which is what HabitMetricPlot uses to dash lines across gaps.
 */
internal fun habitCardMetricDays(
    records: List<LocalEntity>,
    firstDay: LocalDate,
    dayCount: Int = HabitCardChartDays,
): List<HabitCardMetricDay> {
    val grouped = linkedMapOf<Int, MutableList<Pair<LocalDate, Double>>>()
    records.forEach { record ->
        val recordedAt = record.number("recorded_at") ?: return@forEach
        val day = recordedAt.habitDay()
        // Records missing recorded_at, or whose value is missing, NaN or infinite, are dropped.
        val value = record.number("value")?.takeIf { it.isFinite() } ?: return@forEach
        val offset = java.time.temporal.ChronoUnit.DAYS.between(firstDay, day)
        // Days before firstDay or at dayCount and later are ignored, and a dayCount of zero or
        // below admits nothing. With the default dayCount the slot equals the offset; with 60
        // days, offset 45 maps to 45 × 30 / 60 = 22, so two days share a slot.
        if (offset >= 0 && offset < dayCount) {
            // Spread the requested day range over the fixed number of chart slots.
            val index = ((offset * HabitCardChartDays) / dayCount).toInt()
            grouped.getOrPut(index) { mutableListOf() }.add(day to value)
        }
    }
    // Slots come out in ascending index order whatever the record order; the plot's gap detection
    // relies on that order.
    return grouped.toSortedMap().map { (index, values) ->
        val minimum = values.minOf { it.second }
        val maximum = values.maxOf { it.second }
        // Averaging on scaled values keeps the sum from overflowing.
        val anchor = maxOf(abs(minimum), abs(maximum), 1.0)
        // E.g. values 10 and 30: anchor 30, 10 / 30 / 2 + 30 / 30 / 2 = 2/3, times 30 gives 20.
        // The clamp below absorbs rounding that could push the result just outside the min–max
        // span.
        val average = values.sumOf { it.second / anchor / values.size } * anchor
        // The last field holds the record's day only when exactly one value fell in the slot; with
        // several it is null.
        HabitCardMetricDay(
            index,
            minimum,
            maximum,
            average.coerceIn(minimum, maximum),
            values.size,
            values.singleOrNull()?.first,
        )
    }
}

/**
 * selectedIndex is matched against slot index, not list position, and detailed enlarges the
 * points.
 */
@Composable
internal fun HabitMetricPlot(
    days: List<HabitCardMetricDay>,
    tint: Color,
    modifier: Modifier,
    selectedIndex: Int? = null,
    detailed: Boolean = false,
) {
    Canvas(modifier = modifier) {
        if (days.isEmpty()) return@Canvas
        val minimum = days.minOf { it.minimum }
        val maximum = days.maxOf { it.maximum }
        // Dividing by the largest magnitude keeps the span between minimum and maximum finite even
        // for values near the Double limits.
        val scale = maxOf(abs(minimum), abs(maximum), 1.0)
        val normalizedMinimum = minimum / scale
        val normalizedMaximum = maximum / scale
        val normalizedRange = normalizedMaximum - normalizedMinimum
        // Slot 0 sits on the left edge and slot 29 on the right edge, so the end points lie on the
        // border.
        val xFor = { index: Int -> size.width * index / (HabitCardChartDays - 1).toFloat() }
        // The selection band is one slot wide and is drawn first, so guides and data paint over
        // it.
        selectedIndex?.let { selected ->
            drawLine(
                color = tint.copy(alpha = MetricSelectionAlpha),
                start = Offset(xFor(selected), 0f),
                end = Offset(xFor(selected), size.height),
                strokeWidth = size.width / HabitCardChartDays,
            )
        }
        // Four guides, at 0, 1/3, 2/3 and the full height.
        repeat(MetricGuideCount) { row ->
            val y = size.height * row / (MetricGuideCount - 1)
            drawLine(MetricGuideColor, Offset(0f, y), Offset(size.width, y), MetricGuideWidth.toPx())
        }
        fun yFor(value: Double): Float {
            // Maps a value into the shared min–max span with y growing downward; e.g. min -10, max
            // 30, value 10: scale 30, ratio (1/3 + 1/3) / (4/3) = 0.5, so y is mid-height. If
            // every value is equal, every point sits at mid-height.
            val ratio = if (normalizedRange > 0) ((value / scale) - normalizedMinimum) / normalizedRange else 0.5
            return size.height * (1f - ratio.coerceIn(0.0, 1.0).toFloat())
        }
        // Range bars take 55% of a slot's width, clamped between 2dp and 8dp.
        val rangeWidth = (size.width / HabitCardChartDays * MetricRangeRatio)
            .coerceIn(MetricMinRangeWidth.toPx(), MetricMaxRangeWidth.toPx())
        val dash = MetricDashLength.toPx()
        val dashEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash), 0f)
        val points = days.map { day -> Offset(xFor(day.index), yFor(day.average)) }
        // Consecutive averages are joined in list order, so days must be sorted by index.
        points.zipWithNext().forEachIndexed { segment, (start, end) ->
            // Segments spanning slots without data are drawn dashed.
            val missing = days[segment + 1].index - days[segment].index > 1
            drawLine(
                color = tint.copy(alpha = if (missing) MetricDashedAlpha else MetricSolidAlpha),
                start = start,
                end = end,
                strokeWidth = MetricStroke.toPx(),
                cap = StrokeCap.Round,
                pathEffect = if (missing) dashEffect else null,
            )
        }
        days.forEachIndexed { index, day ->
            val center = points[index]
            // Only slots whose values differ get a vertical min–max bar; the average point is
            // drawn on top of it.
            if (day.minimum != day.maximum) {
                drawLine(
                    color = tint.copy(alpha = MetricRangeAlpha),
                    start = Offset(center.x, yFor(day.minimum)),
                    end = Offset(center.x, yFor(day.maximum)),
                    strokeWidth = rangeWidth,
                    cap = StrokeCap.Round,
                )
            }
            drawCircle(
                color = tint,
                radius = (if (detailed) MetricDetailPointRadius else MetricPointRadius).toPx(),
                center = center,
            )
            // The selected slot gets an outlined ring around its point.
            if (day.index == selectedIndex) {
                drawCircle(
                    color = tint,
                    radius = MetricSelectionRadius.toPx(),
                    center = center,
                    style = Stroke(MetricSelectionStroke.toPx()),
                )
            }
        }
    }
}
