/*
 * Turns vertical drags into dismissal of the check-in feedback: the handler runs as a
 * pointer-input block and writes false into the shared visible state on upward movement.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class HabitCheckInFeedbackDragHandler(
    private val visible: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each drag event is checked separately, so any upward step within a gesture hides the
        // feedback, while downward steps leave it unchanged.
        detectVerticalDragGestures { _, dragAmount ->
            // An upward drag dismisses the feedback.
            if (dragAmount < 0f) {
                visible.value = false
            }
        }
    }
}
