/*
 * Turns taps, long presses and drags on one day column into inspect, move-draft and create
 * callbacks. The handler function wraps the gesture loop in a pointer-input block, and the loop
 * runs one gesture handler per gesture. The loop keeps the anchor time, the draft's starting range
 * and the pressed entry in local variables, and the handler reads and writes them through getter
 * and setter lambdas. Entries, draft, callbacks, cap and blocking ranges arrive as State, so each
 * gesture reads their current values. The caller shares the selected range: it is filled while
 * dragging and cleared once the gesture ends.
 */
package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToLong

// Maps a vertical offset within the day column to a timestamp inside the range.
private fun PointerInputScope.timeAt(range: TimeRange, position: Float): Long {
    // No clamping is applied, so a finger dragged above or below the column gives a time outside
    // the range. For example, with a 24-hour range, a 1000 px height and position 250, the result
    // is start plus 6 hours.
    val span = range.end - range.start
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
    // These persist across gestures in this coroutine, but each new down overwrites all three
    // before they are read.
    var anchorTime = 0L
    var pressedEntry: TimeRange? = null
    var startRange: TimeRange? = null
    // Converted to pixels once, using this scope's density.
    val gestureThreshold = GestureThreshold.toPx()
    // Restarts the gesture handler after every pointer has lifted, so each touch sequence is
    // handled separately.
    awaitEachGesture {
        timelineDayGesture(
            day,
            gestureThreshold,
            { anchorTime },
            { anchorTime = it },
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
 * Packs the gesture loop into a lambda of the type pointerInput expects; State arguments let it
 * see fresh values without restarting.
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

/**
 * One gesture on a day column. A tap inspects the entry under the finger. A long press and drag
 * moves the open draft, or else marks a new range (kept in [selected], capped at the maximum end
 * and never over a blocking range) that is created on release.
 */
private suspend fun AwaitPointerEventScope.timelineDayGesture(
    day: TimeRange,
    threshold: Float,
    anchorTime: () -> Long,
    setAnchorTime: (Long) -> Unit,
    startRange: () -> TimeRange?,
    setStartRange: (TimeRange?) -> Unit,
    pressedEntry: () -> TimeRange?,
    setPressedEntry: (TimeRange?) -> Unit,
    scope: PointerInputScope,
    currentDraft: State<FocusDraft?>,
    currentEntries: State<List<TimelineEntry>>,
    currentInspect: State<(TimelineEntry) -> Unit>,
    currentMaximumEnd: State<Long>,
    currentBlocking: State<List<TimeRange>>,
    currentMoveDraft: State<(TimeRange) -> Unit>,
    selected: MutableState<TimeRange?>,
    currentCreate: State<(TimeRange) -> Unit>,
) {
    val down = awaitFirstDown()
    val anchor = scope.timeAt(day, down.position.y)
    setAnchorTime(anchor)
    // A null draft range here makes a later drag select a new range instead of moving the draft.
    setStartRange(currentDraft.value?.range)
    // The start is inclusive and the end exclusive, so a press exactly on a boundary picks the
    // later entry.
    setPressedEntry(currentEntries.value.firstOrNull { anchor >= it.range.start && anchor < it.range.end }?.range)
    // The result is null when the pointer lifts or the event is consumed before the long-press
    // timeout.
    val longPress = awaitLongPressOrCancellation(down.id)
    if (longPress == null) {
        // The press counts as a tap only if the last position stayed within the threshold of the
        // down point, for example 4 px against 10 px.
        val moved = (currentEvent.changes.firstOrNull()?.position ?: down.position) - down.position
        if (moved.getDistance() < threshold) {
            // Re-finds the entry by range in the latest list, so nothing is inspected if it has
            // since disappeared.
            pressedEntry()?.let { range -> currentEntries.value.firstOrNull { it.range == range }?.let(currentInspect.value) }
        }
        return
    }
    selected.value = null
    drag(longPress.id) { change ->
        val time = scope.timeAt(day, change.position.y)
        val origin = startRange()
        if (origin != null) {
            // If the anchor was 9:00 and the finger is at 9:30, a 10:00–11:00 draft is moved to
            // 10:30–11:30; no cap or blocking check applies.
            val shift = time - anchorTime()
            currentMoveDraft.value(TimeRange(origin.start + shift, origin.end + shift))
        } else {
            // The bounds are ordered whatever the drag direction. For an anchor of 14:00 and a
            // finger at 12:00 the range is 12:00–14:00, and a maximum end of 13:00 trims it to
            // 12:00–13:00.
            val range = TimeRange(minOf(anchor, time), minOf(maxOf(anchor, time), currentMaximumEnd.value))
            // When a blocking range overlaps, the previous valid selection is kept rather than
            // cleared.
            if (currentBlocking.value.none { it.intersects(range) }) selected.value = range
        }
        // Consuming the change stops parent gestures such as the pager from also reacting to the
        // drag.
        change.consume()
    }
    // Empty or inverted ranges, for example when the maximum end falls before the start, are not
    // created.
    selected.value?.let { if (it.end > it.start) currentCreate.value(it) }
    selected.value = null
}
