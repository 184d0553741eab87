/*
 * Draws a task row whose checkbox and title stay vertically aligned, and animates the check mark
 * in and out when the checked value changes. TaskItemView places a fixed-width checkbox cell and a
 * weighted title column in a Row, and both use alignBy so they meet either at their tops or at the
 * checkbox centre and the centre of the title's first line. The title's TextLayoutResult is kept
 * in state from onTextLayout and is read both by that alignment and by the strikethrough modifier
 * from rememberTaskTitleCompletion. TaskItemCheckbox keeps its own animation state, driven by a
 * LaunchedEffect keyed on checked. awaitTaskItemCompletion lets callers wait out a 380 ms
 * completion window scaled by MotionDurationScale.
 */
package com.calbevex.iplan.sharedui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt

/** Suspends until the task completion animation has finished, honouring the motion duration scale. */
suspend fun awaitTaskItemCompletion(elapsedMillis: Long = 0) {
    // The scale comes from the calling coroutine's context, and a factor of 1 is used when none is
    // installed.
    val scale = coroutineContext[MotionDurationScale]
    // For example, a factor of 0.5 gives 190 ms, and a factor of 0 gives 0 ms, so the call returns
    // at once.
    val duration = (380f * (scale?.scaleFactor ?: 1f)).toLong()
    // Time already spent is subtracted so the caller waits only for what remains; 380 minus 500
    // elapsed is clamped to 0 rather than going negative.
    delay((duration - elapsedMillis).coerceAtLeast(0L))
}

/**
 * Cross-platform task row: checkbox, title with completion strikethrough aligned to its first
 * line, and optional supporting content.
 */
@Composable
fun TaskItemView(
    title: String,
    checked: Boolean,
    artwork: TaskItemArtwork,
    checkboxTint: Color,
    textColor: Color,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onCheckboxLongClick: (() -> Unit)? = null,
    onTitleBounds: ((Rect) -> Unit)? = null,
    titleFontSize: TextUnit = TaskItemMetrics.titleSize,
    titleFontWeight: FontWeight = FontWeight.Medium,
    checkboxTitleGap: Dp = TaskItemMetrics.checkboxTitleGap,
    maxLines: Int = Int.MAX_VALUE,
    checkboxContent: (@Composable () -> Unit)? = null,
    alignCheckboxToTop: Boolean = false,
    supportingContent: (@Composable () -> Unit)? = null,
) {
    // Null until the first onTextLayout call, and replaced on each later layout, so the alignment
    // and strike logic always use the latest lines.
    var titleLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val titleCompletion = rememberTaskTitleCompletion(checked)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The gap is part of this cell's width. Its alignment line is 0 when aligning to the top,
        // and otherwise half its height, which is the checkbox centre.
        Box(
            modifier = Modifier
                .width(TaskItemMetrics.brushSize + checkboxTitleGap)
                .height(TaskItemMetrics.brushSize)
                .alignBy { measured ->
                    if (alignCheckboxToTop) 0
                    else measured.measuredHeight / 2
                },
            contentAlignment = Alignment.Center,
        ) {
            if (checkboxContent != null) {
                checkboxContent()
            } else {
                // The hit area is required at checkboxHitSize even if that exceeds the cell. The
                // Box centres content in a width of brushSize plus gap, so shifting left by half
                // the gap moves its centre to brushSize / 2.
                TaskItemCheckbox(
                    checked = checked,
                    artwork = artwork,
                    tint = checkboxTint,
                    onCheckedChange = onCheckedChange,
                    enabled = enabled,
                    onLongClick = onCheckboxLongClick,
                    modifier = Modifier
                        .requiredSize(TaskItemMetrics.checkboxHitSize)
                        .offset(
                            x = -checkboxTitleGap / 2f,
                        ),
                )
            }
        }
        // Outside top alignment, the line is the middle of the first title line, for example (0 +
        // 22) / 2 = 11, matched to the checkbox centre so wrapped titles still align with their
        // first line. Before any layout, or with zero lines, half the whole column's height is
        // used instead.
        Column(
            modifier = Modifier
                .weight(1f)
                .alignBy { measured ->
                    if (alignCheckboxToTop) 0
                    else
                        titleLayout?.takeIf { it.lineCount > 0 }
                            ?.let { ((it.getLineTop(0) + it.getLineBottom(0)) / 2f).roundToInt() }
                            ?: (measured.measuredHeight / 2)
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (onTitleBounds == null) Modifier else Modifier.onGloballyPositioned {
                            // Reports the title's bounds in root coordinates on each global
                            // positioning. This modifier is only attached when a callback is
                            // supplied.
                            onTitleBounds(it.boundsInRoot())
                        },
                    )
                    .then(titleCompletion.strikeModifier { titleLayout }),
                style = TextStyle(
                    color = titleCompletion.textColor(textColor),
                    fontSize = titleFontSize,
                    fontWeight = titleFontWeight,
                ),
                onTextLayout = { titleLayout = it },
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
            )
            supportingContent?.invoke()
        }
    }
}

/**
 * Shows a tinted brush image with a check mark overlay that grows in when checked and shrinks out
 * when unchecked. Because progress starts at 1, a box that is checked on first composition shows
 * the full-size check without animating.
 */
@Composable
fun TaskItemCheckbox(
    checked: Boolean,
    artwork: TaskItemArtwork,
    tint: Color,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
) {
    val progress = remember { Animatable(1f) }
    var showsCheck by remember { mutableStateOf(checked) }
    var isShrinkingCheck by remember { mutableStateOf(false) }
    // Records the last handled value so the effect's first run, where checked equals the initial
    // state, does nothing.
    var previousChecked by remember { mutableStateOf(checked) }

    LaunchedEffect(checked) {
        // A change in checked restarts the effect and cancels any running animation. This guard
        // skips runs where the value matches the one already handled.
        if (checked == previousChecked) return@LaunchedEffect
        previousChecked = checked
        // On uncheck, the mark stays visible while progress runs from 1 to 0 and is hidden only
        // afterwards. If a re-check cancels this animation, showsCheck is still true and the other
        // branch resets progress.
        if (!checked) {
            progress.snapTo(1f)
            isShrinkingCheck = true
            progress.animateTo(0f, tween(durationMillis = TaskItemMetrics.CheckMillis, easing = TaskItemMetrics.easeIn))
            showsCheck = false
        } else {
            // On check, the mark becomes visible at progress 0, its enlarged starting scale,
            // before animating to 1.
            progress.snapTo(0f)
            isShrinkingCheck = false
            showsCheck = true
            progress.animateTo(1f, tween(durationMillis = TaskItemMetrics.CheckMillis, easing = TaskItemMetrics.easeOut))
        }
    }

    Box(
        modifier = modifier
            .size(TaskItemMetrics.checkboxHitSize)
            .then(
                if (onLongClick == null) {
                    // With no long-click handler, toggleable supplies checkbox semantics and
                    // passes the new value to onCheckedChange.
                    Modifier.toggleable(
                        value = checked,
                        enabled = enabled,
                        role = Role.Checkbox,
                        onValueChange = onCheckedChange,
                    )
                } else {
                    // The toggle state is added through semantics for this path, and a click sends
                    // the inverse of the checked value from this composition.
                    Modifier
                        .semantics(mergeDescendants = false) {
                            toggleableState = ToggleableState(checked)
                        }
                        .combinedClickable(
                            enabled = enabled,
                            role = Role.Checkbox,
                            onLongClick = onLongClick,
                        ) {
                            onCheckedChange(!checked)
                        }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = artwork.brush,
            contentDescription = null,
            modifier = Modifier.requiredSize(TaskItemMetrics.brushSize),
            colorFilter = ColorFilter.tint(tint),
        )
        if (showsCheck) {
            Image(
                painter = artwork.check,
                contentDescription = null,
                modifier = Modifier
                    .offset(x = TaskItemMetrics.checkOffset)
                    .requiredSize(TaskItemMetrics.checkSize)
                    .graphicsLayer {
                        // When shrinking, the scale falls from 1 to 0.01 (0.505 at progress 0.5)
                        // while alpha fades with it. When growing, it settles from 1.5 at progress
                        // 0 to 1 at progress 1. Reading progress.value inside graphicsLayer
                        // updates the mark each animation frame.
                        val scale = if (isShrinkingCheck) 0.01f + 0.99f * progress.value
                        else 1.5f - 0.5f * progress.value
                        scaleX = scale
                        scaleY = scale
                        alpha = if (isShrinkingCheck) progress.value else 1f
                    },
            )
        }
    }
}
