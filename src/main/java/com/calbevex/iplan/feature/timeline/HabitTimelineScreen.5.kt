package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.data.LocalEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private val BlockShape = RoundedCornerShape(7.dp)

// Draws one day's hour lines, its entry blocks and the pending or draft block.
@Composable
private fun TimelineDay(
    day: TimeRange,
    entries: List<TimelineEntry>,
    blocking: List<TimeRange>,
    maximumEnd: Long,
    draft: FocusDraft?,
    height: Dp,
    modifier: Modifier,
    onInspect: (TimelineEntry) -> Unit,
    onCreate: (TimeRange) -> Unit,
    onEditRecord: (LocalEntity) -> Unit,
    onMoveDraft: (TimeRange) -> Unit
) {
    val gridColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.60f)
    val primary = MaterialTheme.colorScheme.primary
    val pendingRange = remember(day) { mutableStateOf<TimeRange?>(null) }
    val currentDraft = rememberUpdatedState(draft)
    val currentMoveDraft = rememberUpdatedState(onMoveDraft)
    val currentEntries = rememberUpdatedState(entries)
    val currentBlocking = rememberUpdatedState(blocking)
    val currentMaximumEnd = rememberUpdatedState(maximumEnd)
    val currentCreate = rememberUpdatedState(onCreate)
    val currentInspect = rememberUpdatedState(onInspect)
    // The handler is keyed on state holders, not their values, so it is rebuilt only for a new
    // day; gesture callbacks read `.value` to see the latest entries, draft and callbacks without
    // restarting detection.
    val pointerHandler = remember(day, currentDraft, currentEntries, currentInspect,
        currentMaximumEnd, currentBlocking, currentMoveDraft, pendingRange, currentCreate) {
        PointerInputEventHandler {
            val span = day.end - day.start
            // Maps a vertical position inside the day to a point in time.
            fun timeAt(y: Float): Long =
                day.start + (y.coerceIn(0f, size.height.toFloat()) / size.height * span).toLong()
            coroutineScope {
                launch {
                    detectTapGestures { offset ->
                        val time = timeAt(offset.y)
                        currentEntries.value
                            .firstOrNull { time >= it.range.start && time < it.range.end }
                            ?.let { currentInspect.value(it) }
                    }
                }
                launch {
                    var anchor = 0L
                    detectDragGesturesAfterLongPress(
                        onDragStart = { offset ->
                            anchor = timeAt(offset.y)
                            pendingRange.value = null
                        },
                        onDragEnd = {
                            val range = pendingRange.value
                            pendingRange.value = null
                            if (range != null && range.end > range.start) currentCreate.value(range)
                        },
                        onDragCancel = { pendingRange.value = null },
                        onDrag = { change, _ ->
                            val time = timeAt(change.position.y)
                            val moving = currentDraft.value
                            if (moving != null) {
                                // The shift is measured from the previous drag event, not from the
                                // long press, so the draft moves by each step. For example, with
                                // the anchor at 600 and the finger at 615, the draft moves +15 and
                                // the anchor becomes 615.
                                val shift = time - anchor
                                anchor = time
                                currentMoveDraft.value(
                                    TimeRange(moving.range.start + shift, moving.range.end + shift)
                                )
                            } else {
                                // Sorting anchor and time lets the drag go upward. The end is
                                // capped at `currentMaximumEnd`.
                                val range = TimeRange(
                                    minOf(anchor, time),
                                    minOf(maxOf(anchor, time), currentMaximumEnd.value)
                                )
                                // A range that hits a blocking range is ignored, so the preview
                                // keeps the last range that fitted.
                                if (currentBlocking.value.none { it.intersects(range) }) {
                                    pendingRange.value = range
                                }
                            }
                        }
                    )
                }
            }
        }
    }
    // Keying on `draft != null` restarts gesture detection when a draft appears or is cleared.
    Box(modifier.height(height).pointerInput(day, draft != null, pointerHandler)) {
        // There are 12 lines, one every two hours, at 0, 1/12 … 11/12 of the height.
        repeat(12) { hour ->
            Box(Modifier.offset(y = height * (hour * 2 / 24f)).fillMaxWidth().height(1.dp).background(gridColor))
        }
        // An in-progress drag range is shown instead of the draft.
        val preview = (pendingRange.value ?: draft?.range)
            ?.takeIf { it.intersects(day) }
            ?.let {
                TimelineEntry(it,
                    if (pendingRange.value != null) durationText(it.end - it.start) else "补录",
                    primary)
            }
        (entries + listOfNotNull(preview)).forEach { entry ->
            val start = entry.range.start.coerceAtLeast(day.start)
            val end = entry.range.end.coerceAtMost(day.end)
            // For example, an entry starting a quarter of the day in is placed at 0.25 × height.
            val top = height * ((start - day.start) / (day.end - day.start).toFloat())
            val blockHeight = height * ((end - start) / (day.end - day.start).toFloat())
            val block = Modifier.offset(y = top).fillMaxWidth()
                .height(blockHeight.coerceAtLeast(4.dp)).padding(horizontal = 1.dp)
                .background(entry.color.copy(alpha = .23f), BlockShape)
                .border(1.dp, entry.color.copy(alpha = .55f), BlockShape)
            val record = entry.record
            val entryModifier = if (record == null) Modifier else
                Modifier.clickable(enabled = draft == null) { onEditRecord(record) }
            Box(block.then(entryModifier)) {
                // The title is drawn only when the block is tall enough to hold a line of text.
                if (blockHeight > 17.dp) {
                    Text(
                        entry.title, Modifier.padding(horizontal = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
