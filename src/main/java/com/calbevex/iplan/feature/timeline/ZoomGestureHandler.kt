/*
 * Restarts zoomDays for every new gesture, so each pinch begins with a fresh zoom product of 1.
 */
package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

private fun zoomGestureHandler(days: MutableIntState): suspend PointerInputScope.() -> Unit = {
    awaitEachGesture { zoomDays(days) }
}
