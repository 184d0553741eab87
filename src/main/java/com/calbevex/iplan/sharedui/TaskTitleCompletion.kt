/*
 * Animates a strikethrough over a task title when it is checked. rememberTaskTitleCompletion runs
 * a linear 0-to-1 float animation that waits for the check animation's delay first.
 * TaskTitleCompletion reads that live state to dim the text colour and to draw strike lines
 * clipped to the current progress. The title's TextLayoutResult is fetched only at draw time, and
 * drawing skips the lines while it is null.
 */
package com.calbevex.iplan.sharedui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult

@Composable
fun rememberTaskTitleCompletion(checked: Boolean): TaskTitleCompletion {
    val strike = animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = tween(
            durationMillis = TaskItemMetrics.StrikeMillis,
            delayMillis = TaskItemMetrics.CheckMillis,
            easing = LinearEasing,
        ),
        label = "Task title strikethrough",
    )
    // Keyed on the State object so the wrapper survives recomposition, while reads of its value
    // stay live.
    return remember(strike) { TaskTitleCompletion(strike) }
}

class TaskTitleCompletion internal constructor(
    private val stroke: State<Float>,
) {
    /**
     * Dims as soon as progress leaves zero, so an alpha of 1.0 becomes 0.6 on the first animated
     * frame.
     */
    fun textColor(color: Color): Color = color.copy(
        alpha = color.alpha * if (stroke.value > 0f) TaskItemMetrics.CompletedTitleAlpha else 1f,
    )

    fun strikeModifier(textLayout: () -> TextLayoutResult?): Modifier = Modifier.drawWithContent {
        drawContent()
        val progress = stroke.value
        if (progress <= 0f) return@drawWithContent
        // Clip horizontally so the strike reveals left to right with the animation progress.
        val visibleWidth = size.width * progress
        val size = size
        val previousClipSize = drawContext.size
        // The finally block restores the canvas, even on the early return for a null layout, so
        // the clip never leaks into later drawing.
        drawContext.canvas.save()
        try {
            drawContext.transform.clipRect(
                left = 0f,
                top = 0f,
                right = visibleWidth,
                bottom = size.height,
                clipOp = ClipOp.Intersect,
            )
            val layout = textLayout() ?: return@drawWithContent
            for (line in 0 until layout.lineCount) {
                // Each strike sits midway down its line: a top of 0 and a bottom of 20 give y =
                // 10.
                val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
                drawLine(
                    color = StrikeColor,
                    start = Offset(layout.getLineLeft(line), y),
                    end = Offset(layout.getLineRight(line), y),
                    strokeWidth = TaskItemMetrics.strikeWidth.toPx(),
                )
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = previousClipSize
        }
    }
}

private val StrikeColor = Color(0xFFA0A0A0)
