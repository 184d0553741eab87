package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

private val MetricPlotHorizontalInset = 8.dp

private val MetricPlotVerticalInset = 10.dp

private val MetricValueAxisGap = 12.dp

private val MetricValueAxisWidth = 44.dp

private val MetricValueAxisSize = 11.sp

private val MetricAxisDateSize = 10.sp

private val MetricAxisDateHeight = 14.dp

private val MetricAxisDateGap = 6.dp

@Composable
private fun HabitDetailMetricPlot(
    days: List<HabitCardMetricDay>,
    firstDay: LocalDate,
    today: LocalDate,
    dayCount: Int,
    locale: Locale,
    tint: Color,
    modifier: Modifier,
    onDetails: () -> Unit,
) {
    // Keying on the window drops any selected point when firstDay or dayCount changes, so a stale
    // index is never shown.
    val inspection = remember(firstDay, dayCount) { mutableStateOf<ChartInspection?>(null) }
    val valueFormat = remember(locale) {
        // Values show at most two fraction digits in the locale's format.
        NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 2 }
    }
    // Both end labels share one flag so they either both show the year or both omit it.
    val sameYear = firstDay.year == today.year
    val firstLabel = remember(locale, firstDay, today) { detailDate(firstDay, locale, !sameYear) }
    val lastLabel = remember(locale, today, firstDay) { detailDate(today, locale, !sameYear) }
    Box(
        modifier = modifier.clickable(role = Role.Button, onClick = onDetails),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = MetricPlotHorizontalInset, vertical = MetricPlotVerticalInset),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .chartInspection(30, true) { point -> inspection.value = point },
                ) {
                    HabitMetricPlot(
                        days = days,
                        color = tint,
                        modifier = Modifier.matchParentSize(),
                        selected = inspection.value?.index,
                        filled = true,
                    )
                    inspection.value?.let { point ->
                        MetricChartTooltip(days, firstDay, today, dayCount, locale, valueFormat, point)
                    }
                }
                if (days.isNotEmpty()) {
                    Spacer(modifier = Modifier.width(MetricValueAxisGap))
                    // minOf and maxOf throw on an empty list, so this axis is built only inside
                    // the isNotEmpty guard above.
                    val minimum = days.minOf { it.minimum }
                    val maximum = days.maxOf { it.maximum }
                    BoxWithConstraints(
                        modifier = Modifier
                            .width(MetricValueAxisWidth)
                            .fillMaxHeight(),
                    ) {
                        // Reserving the date row height keeps the lowest tick from being pushed
                        // below the plot; it is clamped at zero when the box is shorter than that
                        // row.
                        val availableHeight = (maxHeight - MetricAxisDateHeight).coerceAtLeast(0.dp)
                        // Four evenly spaced ticks from the maximum down to the minimum.
                        val values = if (minimum == maximum) {
                            // A flat series gets one tick, not four identical labels, and this
                            // also avoids spreading them over a zero range.
                            listOf(maximum)
                        } else {
                            // Interpolates from maximum (index 0) to minimum (index 3); for
                            // example, maximum 10 and minimum 4 give ticks 10, 8, 6, 4.
                            List(4) { index ->
                                val ratio = index.toDouble() / 3.0
                                maximum * (1.0 - ratio) + minimum * ratio
                            }
                        }
                        values.forEachIndexed { index, value ->
                            val proportion = if (values.size == 1) 0.5f else index.toFloat() / values.lastIndex
                            Text(
                                text = metricValueLabel(value, valueFormat),
                                modifier = Modifier.offset(y = availableHeight * proportion),
                                color = habitCardSecondary,
                                style = TextStyle(
                                    fontSize = MetricValueAxisSize,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            if (days.isNotEmpty()) {
                Spacer(modifier = Modifier.height(MetricAxisDateGap))
                // The end padding equals the value axis gap plus its width, so the date labels
                // span only the plot area above.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = MetricValueAxisGap + MetricValueAxisWidth)
                        .height(MetricAxisDateHeight),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = firstLabel,
                        color = habitCardSecondary,
                        style = TextStyle(fontSize = MetricAxisDateSize, fontFeatureSettings = "tnum"),
                    )
                    Text(
                        text = lastLabel,
                        color = habitCardSecondary,
                        style = TextStyle(fontSize = MetricAxisDateSize, fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
        // With no days, the axis, dates and ticks are skipped and this message is centred over the
        // whole box.
        if (days.isEmpty()) {
            Text(
                text = stringResource(R.string.habit_metric_chart_no_data),
                modifier = Modifier.align(Alignment.Center),
                color = habitCardSecondary,
                style = TextStyle(fontSize = MetricAxisDateSize, fontWeight = FontWeight.Medium),
            )
        }
    }
}
