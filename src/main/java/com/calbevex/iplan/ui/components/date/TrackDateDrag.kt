/*
 * Follows one pointer from its first down and turns a mostly horizontal drag over the date list
 * into a range selection. Vertical movement past touch slop hands the gesture back to the list.
 * Horizontal movement anchors on the date under the down point, and each later move extends the
 * range through extendRange. The finally block resets the drag state, puts back the saved range if
 * the pointer was never lifted, and snaps the rows when enabled.
 */
package com.calbevex.iplan.ui.components.date

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.trackDateDrag(
    startText: MutableState<String?>,
    endText: MutableState<String?>,
    dragging: MutableState<Boolean>,
    list: LazyListState,
    base: LocalDate,
    width: MutableIntState,
    currentData: State<DateSelectionData>,
    anchor: MutableState<LocalDate?>,
    dragPoint: MutableState<Offset>,
    currentEnabled: State<Boolean>,
    coroutineScope: CoroutineScope,
    rowCount: Int,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Taken before any change so the finally block can restore it after a cancelled or broken-off
    // drag.
    val originalRange = startText.value to endText.value
    var released = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // A change consumed elsewhere ends the gesture without setting released, so an active
            // drag is undone.
            if (change.isConsumed) break
            val offset = change.position - down.position
            if (!dragging.value) {
                // Mostly vertical movement is left to the list's own scrolling.
                if (abs(offset.y) > viewConfiguration.touchSlop && abs(offset.y) >= abs(offset.x)) {
                    break
                }
                if (abs(offset.x) > viewConfiguration.touchSlop && abs(offset.x) > abs(offset.y)) {
                    anchor.value = hitDate(list, base, width.intValue, currentData, down.position)
                    // Dragging starts only if hitDate finds a date under the down position; a null
                    // anchor keeps the loop checking on later moves.
                    dragging.value = anchor.value != null
                }
            }
            if (dragging.value) {
                dragPoint.value = change.position
                extendRange(
                    anchor.value,
                    dragPoint.value,
                    list,
                    base,
                    width.intValue,
                    currentData,
                    { startText.value = it },
                    { endText.value = it },
                )
                // Consumed so other handlers, such as the list's scrolling, see the move as
                // already handled.
                change.consume()
            }
            if (!change.pressed) {
                released = true
                break
            }
        }
    } finally {
        if (dragging.value) {
            // A drag that ended without the pointer being lifted restores the previous range.
            if (!released) {
                startText.value = originalRange.first
                endText.value = originalRange.second
            }
            dragging.value = false
            anchor.value = null
            if (currentEnabled.value) {
                snapRows(coroutineScope, list, rowCount)
            }
        }
    }
}
