/*
 * Draws a progress bar from tinted highlighter images, optionally split into one segment per day.
 * HighlighterProgress measures the available width, picks a gap size, then draws either one
 * segment or a row of equal-weight segments, each filled by its share of the overall fraction.
 * Each segment layers a full-width track strip under a partial strip in the given color. Each
 * strip picks the drawable whose shape best matches its box and stretches it to fit.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

@Composable
fun HighlighterProgress(
    fraction: Float,
    color: Color,
    days: Long = 1L
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(TodoListMetrics.progressHeight)
    ) {
        // Zero or negative days count as one, so segmentGaps is never negative and the width
        // division never divides by zero.
        val dayCount = days.coerceAtLeast(1L)
        val segmentGaps = (dayCount - 1).toFloat()
        val denominator = dayCount.toFloat()
        // Per-segment width after subtracting every gap; for example, 100dp wide, 4 days and a 4dp
        // gap give (100 - 3 × 4) / 4 = 22dp.
        val comfortableWidth = (maxWidth - TodoListMetrics.defaultSegmentGap * segmentGaps) / denominator
        val compactWidth = (maxWidth - TodoListMetrics.compactSegmentGap * segmentGaps) / denominator
        // Use the widest gap that still leaves each segment at least as wide as the gap;
        // fall back to a single continuous segment otherwise.
        val gap = when {
            // A single day never gets gaps, whatever the width.
            dayCount <= 1L -> null
            comfortableWidth >= TodoListMetrics.defaultSegmentGap -> TodoListMetrics.defaultSegmentGap
            compactWidth >= TodoListMetrics.compactSegmentGap -> TodoListMetrics.compactSegmentGap
            else -> null
        }

        if (gap == null) {
            ProgressSegment(
                fraction = fraction,
                color = color,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxSize()
            ) {
                // Each segment shows how much of the scaled fraction passes its index: with 4 days
                // and fraction 0.6, fraction × 4 = 2.4, so segments 0 and 1 get 1, segment 2 gets
                // 0.4 and segment 3 clamps from -0.6 to 0.
                repeat(dayCount.toInt()) { index ->
                    ProgressSegment(
                        fraction = (fraction * denominator - index).coerceIn(0f, 1f),
                        color = color,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            }
        }
    }
}

@Composable
private fun ProgressSegment(
    fraction: Float,
    color: Color,
    modifier: Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        HighlighterStrip(
            color = TodoListMetrics.progressTrack,
            modifier = Modifier.fillMaxSize()
        )
        // Empty segments show only the track.
        if (fraction > 0f) {
            HighlighterStrip(
                color = color,
                modifier = Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .fillMaxHeight()
            )
        }
    }
}

@Composable
private fun HighlighterStrip(
    color: Color,
    modifier: Modifier
) {
    BoxWithConstraints(modifier = modifier) {
        // A zero height falls back to aspect 1. Each resource's score is the larger of the two
        // aspect ratios divided both ways, so it is never below 1 and penalises too-wide and
        // too-narrow alike. A box aspect of 8 scores 2 against both 4 and 16. The 0.001 floor
        // keeps zero width from dividing by zero.
        val boxAspect = if (maxHeight.value > 0f) maxWidth.value / maxHeight.value else 1f
        // Pick the drawable whose aspect ratio is closest to the box's.
        val resource = HighlighterResources.values.minBy { resource ->
            maxOf(
                resource.aspect / boxAspect.coerceAtLeast(0.001f),
                boxAspect / resource.aspect
            )
        }

        // FillBounds stretches the drawable to the exact box, so the aspect match above limits
        // distortion. The tint recolors the drawable to the given color.
        Image(
            painter = painterResource(id = resource.id),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(color)
        )
    }
}
