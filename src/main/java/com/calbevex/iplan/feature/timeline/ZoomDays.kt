/*
 * Reads one pinch gesture, multiplying the zoom factors into a running product and switching the
 * day count between the two views at fixed thresholds.
 */
package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Pinch zoom switches the timeline between the 7-day and 3-day view.
internal suspend fun AwaitPointerEventScope.zoomDays(days: MutableIntState) {
    val zoomSensitivity = 1.22f
    // The product is not reset after a switch, so going back needs a pinch below 0.82 in the same
    // gesture. For example, steps of 1.1 and 1.15 give 1.265 and switch 7 to 3.
    var zoom = 1f
    do {
        val event = awaitPointerEvent()
        // Events with fewer than two pressed pointers are left unconsumed for other handlers.
        if (event.changes.count { it.pressed } >= 2) {
            zoom *= event.calculateZoom()
            if (zoom > zoomSensitivity && days.intValue == 7) days.intValue = 3
            if (zoom < 0.82f && days.intValue == 3) days.intValue = 7
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
