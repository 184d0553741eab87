/*
 * Follows one pointer from its first press and passes each position, as 0..1 coordinates inside
 * the inset area, to whatever callback update holds at that moment. Tracking ends when the pointer
 * lifts, drops out of the event or is consumed elsewhere.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

private suspend fun AwaitPointerEventScope.trackColorTouch(
    inset: Float,
    update: State<(Offset) -> Unit>,
) {
    val down = awaitFirstDown()
    val drawingWidth = size.width - inset * 2f
    // With no drawable area, positionAt would divide by zero. For example, width 20 with inset 10
    // gives drawingWidth 0, so the press is left unconsumed.
    if (drawingWidth <= 0f || size.height <= 0) return

    down.consume()
    update.value(positionAt(inset, drawingWidth, size, down.position))

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (change.isConsumed) return

        update.value(positionAt(inset, drawingWidth, size, change.position))
        change.consume()
        if (!change.pressed) return
    }
}

// Maps a pointer position to 0..1 coordinates inside the horizontally inset drawing area.
private fun positionAt(inset: Float, drawingWidth: Float, size: IntSize, position: Offset): Offset =
    Offset(
        ((position.x - inset) / drawingWidth).coerceIn(0f, 1f),
        (position.y / size.height.toFloat()).coerceIn(0f, 1f),
    )
