/*
 * Draws a daily bar chart: a fixed-height canvas with evenly spaced horizontal grid lines and one
 * rounded green bar per value, scaled against the largest value, with a row of equally weighted,
 * centered labels beneath it. Bars and labels are laid out independently, so each label sits under
 * its bar only when both lists have the same length.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun DailyBarChart(
    values: List<Float>,
    labels: List<String>,
    modifier: Modifier = Modifier
) {
    val green = IPlanColors.green
    val border = IPlanColors.border
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(ChartMetrics.height)
        ) {
            // With no values there is nothing to scale, so the canvas stays blank while the labels
            // still render below it.
            if (values.isEmpty()) return@Canvas

            // Each value gets an equal-width slot, and the maximum is floored at 1 to avoid
            // dividing by zero; for example, values [0, 0.5] give maxValue 1, so the 0.5 bar fills
            // half the usable height.
            val slotWidth = size.width / values.size
            val maxValue = values.maxOrNull()?.coerceAtLeast(1f) ?: 1f

            repeat(ChartMetrics.GridLines) { index ->
                val y = size.height * index / (ChartMetrics.GridLines - 1f)
                drawLine(
                    color = border,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = IPlanDimensions.borderWidth.toPx()
                )
            }

            values.forEachIndexed { index, value ->
                val normalized = value.coerceAtLeast(0f) / maxValue
                val barHeight = normalized * (size.height - ChartMetrics.topInset.toPx())
                // Each bar is half its slot wide and starts a quarter of the slot in, which
                // centers it; its top is the canvas bottom minus the bar height because y grows
                // downward.
                drawRoundRect(
                    color = green,
                    topLeft = Offset(
                        x = index * slotWidth + slotWidth * ChartMetrics.BarInsetRatio,
                        y = size.height - barHeight
                    ),
                    size = Size(slotWidth * 0.5f, barHeight),
                    cornerRadius = CornerRadius(ChartMetrics.radius.toPx())
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        ) {
            // weight(1f) gives every label an equal share of the row width, matching the bar slots
            // when the counts agree.
            labels.forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = IPlanColors.secondary,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
