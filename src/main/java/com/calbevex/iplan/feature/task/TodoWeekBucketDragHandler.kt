/*
 * Starts a drag on a long press of one task row, passes the task, the press point shifted into the
 * row's parent coordinates and the row bounds to onDragStart, then forwards each drag delta and
 * consumes its change.
 */
package com.calbevex.iplan.feature.task

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TodoWeekBucketDragHandler(
    private val onDragEnd: () -> Unit,
    private val onDragCancel: () -> Unit,
    private val onDragStart: (TaskItem, Offset, Rect) -> Unit,
    private val task: TaskItem,
    private val rowBounds: MutableState<Rect>,
    private val onDrag: (Offset) -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // For example, a row whose topLeft is (0, 120) pressed at local (40, 10) gives a start
        // point of (40, 130).
        detectDragGesturesAfterLongPress(
            onDragStart = { local ->
                // Translate the row-local press position into the row's parent coordinates
                val bounds = rowBounds.value
                onDragStart(task, bounds.topLeft + local, bounds)
            },
            onDragEnd = onDragEnd,
            onDragCancel = onDragCancel,
            onDrag = { change, offset ->
                change.consume()
                onDrag(offset)
            },
        )
    }
}
