/*
 * Renders a card row with one column per PlanDateWheelRole entry, each showing a title, a subtitle
 * from the preview or committed range, and a small canvas of tick marks. A vertical drag turns
 * accumulated pixels into whole-day deltas through role.adjust. Intermediate ranges go to
 * onPreview, and the before/after pair goes to onCommit when the drag ends with a changed range.
 * All columns share activeRole, so only one column reacts to a drag at a time. Clicks (Start and
 * End only) and accessibility custom actions offer the same adjustments without dragging.
 */
package com.calbevex.iplan.feature.calendar

import android.text.format.DateFormat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.ui.components.IPlanCard
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Tick opacity factor at the canvas edges, blended up to 1 at the centre; at an edge a tick's
 * alpha is 0.18 * 0.22, about 0.04.
 */
private val WheelEdgeAlpha = 0.22f

/**
 * Fraction of the canvas width a tick keeps at the top and bottom; at the centre it spans the full
 * width, so on the 10dp canvas tick widths run from 6dp to 10dp.
 */
private val WheelEdgeWidth = 0.6f

private val WheelTickAlpha = 0.18f

private val WheelRowInset = 4.dp

private val WheelTextGap = 9.dp

private val WheelTitleSize = 14.sp

private val WheelTitleLineHeight = 16.sp

private val WheelSubtitleSize = 10.sp

private val WheelSubtitleLineHeight = 12.sp

/**
 * Drag distance for one day of adjustment: a 40dp drag gives 40 / 18 ≈ 2.22, which rounds to 2
 * days.
 */
internal val WheelDayStep = 18.dp

private val WheelScaleWidth = 10.dp

private val WheelScaleHeight = 32.dp

private val WheelTickGap = 4.dp

private val WheelTickStroke = 0.8.dp

@Composable
internal fun PlanDateWheelRow(
    range: CalendarRange,
    preview: CalendarRange?,
    enabled: Boolean,
    onPreview: (CalendarRange?) -> Unit,
    onCommit: (before: CalendarRange, after: CalendarRange) -> Unit,
    onPickDate: (Boolean) -> Unit,
) {
    val resources = LocalResources.current
    val locale = resources.configuration.locales[0]
    // Rebuilt only when the locale changes; the MMMd skeleton lets the platform choose the
    // locale's order and punctuation for month and day.
    val formatter = remember(locale) {
        DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(locale, "MMMd"),
            locale,
        )
    }
    // Keyed on range and enabled, so a new range or a change of enabled resets any claimed role to
    // null.
    val activeRole = remember(range, enabled) { mutableStateOf<PlanDateWheelRole?>(null) }
    // These wrappers let the long-lived pointerInput coroutine call the latest callbacks without
    // restarting the gesture detector when only the lambdas change.
    val latestPreview by rememberUpdatedState(onPreview)
    val latestCommit by rememberUpdatedState(onCommit)

    IPlanCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(CalendarPanelMetrics.rowHeight)
                .padding(horizontal = WheelRowInset),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            PlanDateWheelRole.entries.forEach { role ->
                val tickProgress = remember(range, enabled) { mutableFloatStateOf(0f) }
                val onClick = when (role) {
                    PlanDateWheelRole.Start -> ({ onPickDate(true) })
                    PlanDateWheelRole.End -> ({ onPickDate(false) })
                    // Shift gets no click handler, so its column can only be dragged or adjusted
                    // through accessibility actions.
                    PlanDateWheelRole.Shift -> null
                }
                val dragModifier = remember(role, enabled, range, tickProgress, activeRole) {
                    // The block restarts when range or enabled change; a disabled row returns at
                    // once and installs no drag detector.
                    Modifier.pointerInput(range, enabled) {
                        if (!enabled) return@pointerInput

                        val stepPx = WheelDayStep.toPx()
                        var dragAccumulator = 0f
                        // Last range this drag produced, compared with range to decide whether to
                        // preview and whether to commit.
                        var liveRange = range

                        // Shared by end and cancel: stops the tick offset, frees the wheel for
                        // other columns and withdraws the preview.
                        fun finishDrag() {
                            tickProgress.floatValue = 0f
                            activeRole.value = null
                            latestPreview(null)
                        }

                        // Only one role can be dragged at a time; every full step moves the range by one day.
                        detectVerticalDragGestures(
                            onDragStart = {
                                if (activeRole.value == null) {
                                    // Claims the wheel. If another role already holds it, this
                                    // start is ignored and the drag callback below filters out
                                    // this role's events.
                                    activeRole.value = role
                                    dragAccumulator = 0f
                                    liveRange = range
                                }
                            },
                            onDragEnd = {
                                if (activeRole.value == role) {
                                    finishDrag()
                                    // Runs after the preview is cleared and only if the final
                                    // range differs, so dragging back to the starting day commits
                                    // nothing.
                                    if (liveRange != range) latestCommit(range, liveRange)
                                }
                            },
                            onDragCancel = {
                                if (activeRole.value == role) {
                                    // Cancel drops liveRange without committing.
                                    finishDrag()
                                }
                            },
                        ) { _, dragAmount ->
                            if (activeRole.value != role) return@detectVerticalDragGestures
                            dragAccumulator += dragAmount
                            // Example: at a density of 2.5, stepPx is 45px; 50px accumulated gives
                            // 1.11, which rounds to 1 day, and 70px gives 1.56, which rounds to 2;
                            // upward drags accumulate negative values.
                            tickProgress.floatValue = dragAccumulator / stepPx
                            val deltaDays = tickProgress.floatValue.roundToInt()
                            // The delta is always applied to the original range, never to
                            // liveRange, so rounding never compounds across events.
                            val next = role.adjust(range, deltaDays)
                            if (next != liveRange) {
                                liveRange = next
                                // Preview becomes null when the delta lands back on the original
                                // range, so the subtitles show the committed value again.
                                latestPreview(if (next == range) null else next)
                            }
                        }
                    }
                }
                // Actions exist only while enabled and no drag is active; they offer -1 and +1 day
                // through the same role.adjust.
                val rowAccessibilityActions = remember(role, enabled, activeRole, range, onCommit) {
                    { properties: SemanticsPropertyReceiver ->
                        if (enabled && activeRole.value == null) {
                            properties.customActions = listOf(-1 to "向前调整一天", 1 to "向后调整一天").map { (deltaDays, label) ->
                                CustomAccessibilityAction(label) {
                                    val next = role.adjust(range, deltaDays)
                                    // Returns false when adjust leaves the range unchanged, which
                                    // reports that the action did nothing; otherwise it commits
                                    // directly, without a preview.
                                    if (next == range) {
                                        false
                                    } else {
                                        onCommit(range, next)
                                        true
                                    }
                                }
                            }
                        }
                    }
                }
                // weight(1f) gives every role an equal share of the width; the click stays
                // disabled while any role is being dragged.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .then(dragModifier)
                        .then(if (onClick == null) Modifier else Modifier.clickable(enabled = enabled && activeRole.value == null, onClick = onClick))
                        .semantics(mergeDescendants = true, properties = rowAccessibilityActions),
                    horizontalArrangement = Arrangement.spacedBy(WheelTextGap, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = role.title,
                            color = IPlanColors.ink,
                            fontSize = WheelTitleSize,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = WheelTitleLineHeight,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // Uses the preview when one exists, so every column reflects the drag in
                        // progress, not only the dragged one.
                        Text(
                            text = role.subtitle(preview ?: range, formatter),
                            color = IPlanColors.secondary,
                            fontSize = WheelSubtitleSize,
                            textAlign = TextAlign.Center,
                            lineHeight = WheelSubtitleLineHeight,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // Ticks scroll with the drag progress and get shorter and fainter towards the edges.
                    Canvas(modifier = Modifier.size(width = WheelScaleWidth, height = WheelScaleHeight)) {
                        val tickSpacing = WheelTickGap.toPx()
                        // Wraps progress into 0..1 even when negative: -0.25 % 1 = -0.25, plus 1
                        // gives 0.75, so phase = 0.75 * tickSpacing; the pattern shifts by part of
                        // a gap and repeats every whole step.
                        val phase = ((tickProgress.floatValue % 1f) + 1f) % 1f * tickSpacing
                        val centerY = size.height / 2f
                        var y = phase
                        while (y <= size.height) {
                            // 1 at the vertical centre and 0 at the top and bottom; on the 32dp
                            // canvas a tick at 8dp gets 0.5.
                            val edgeFactor = 1f - abs(y - centerY) / centerY
                            // With edgeFactor 0.5 the width is 0.6 + 0.4 * 0.5 = 0.8 of the
                            // canvas, so 8dp on a 10dp canvas.
                            val tickWidth = size.width * (WheelEdgeWidth + (1f - WheelEdgeWidth) * edgeFactor)
                            val startX = (size.width - tickWidth) / 2f
                            // Alpha follows the same blend: at edgeFactor 0.5 it is 0.18 * (0.22 +
                            // 0.78 * 0.5) ≈ 0.11.
                            drawLine(
                                color = IPlanColors.ink.copy(alpha = WheelTickAlpha * (WheelEdgeAlpha + (1f - WheelEdgeAlpha) * edgeFactor)),
                                start = Offset(startX, y),
                                end = Offset(startX + tickWidth, y),
                                strokeWidth = WheelTickStroke.toPx(),
                            )
                            // Ticks continue until y passes the canvas height, so roughly 32 / 4 =
                            // 8 ticks fit depending on phase.
                            y += tickSpacing
                        }
                    }
                }
            }
        }
    }
}
