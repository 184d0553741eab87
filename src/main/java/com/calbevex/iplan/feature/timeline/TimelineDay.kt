package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToLong

// Maps a vertical offset within the day column to a timestamp inside the range.
private fun PointerInputScope.timeAt(range: TimeRange, position: Float): Long {
    val span = range.end - range.start
    // Example: range 0 to 86,400,000, position 300 of height 1200 gives 21,600,000. Not clamped,
    // so offsets outside the column fall outside the range.
    return range.start + (span * (position / size.height)).roundToLong()
}

private suspend fun PointerInputScope.timelineDayGestures(
    day: TimeRange,
    currentDraft: State<FocusDraft?>,
    currentEntries: State<List<TimelineEntry>>,
    currentInspect: State<(TimelineEntry) -> Unit>,
    currentMaximumEnd: State<Long>,
    currentBlocking: State<List<TimeRange>>,
    currentMoveDraft: State<(TimeRange) -> Unit>,
    selected: MutableState<TimeRange?>,
    currentCreate: State<(TimeRange) -> Unit>,
) {
    // Held outside awaitEachGesture so it survives between gestures; the getter and setter lambdas
    // let timelineDayGesture update it.
    var selectedEntry = 0L
    var pressedEntry: TimeRange? = null
    var startRange: TimeRange? = null
    // Converted to pixels once using this scope's density.
    val gestureThreshold = GestureThreshold.toPx()
    awaitEachGesture {
        timelineDayGesture(
            day,
            gestureThreshold,
            { selectedEntry },
            { selectedEntry = it },
            { startRange },
            { startRange = it },
            { pressedEntry },
            { pressedEntry = it },
            this@timelineDayGestures,
            currentDraft,
            currentEntries,
            currentInspect,
            currentMaximumEnd,
            currentBlocking,
            currentMoveDraft,
            selected,
            currentCreate,
        )
    }
}

/**
 * Values arrive as State so the running handler reads their latest values without restarting.
 */
private fun timelineDayGesturesHandler(
    day: TimeRange,
    currentDraft: State<FocusDraft?>,
    currentEntries: State<List<TimelineEntry>>,
    currentInspect: State<(TimelineEntry) -> Unit>,
    currentMaximumEnd: State<Long>,
    currentBlocking: State<List<TimeRange>>,
    currentMoveDraft: State<(TimeRange) -> Unit>,
    selected: MutableState<TimeRange?>,
    currentCreate: State<(TimeRange) -> Unit>,
): suspend PointerInputScope.() -> Unit = {
    timelineDayGestures(
        day,
        currentDraft,
        currentEntries,
        currentInspect,
        currentMaximumEnd,
        currentBlocking,
        currentMoveDraft,
        selected,
        currentCreate,
    )
}
