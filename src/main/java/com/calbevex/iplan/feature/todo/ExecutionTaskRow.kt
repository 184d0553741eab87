/*
 * Renders one task row of a swipe-to-delete list. Dragging the foreground column left, up to the
 * delete action's width, uncovers a red delete button drawn behind it. The caller owns the open
 * state through swipeOpen and onSwipe. The row keeps only a pixel offset, which follows the finger
 * while dragging and otherwise animates to a target derived from swipeOpen. Selection mode
 * disables swiping, keeps the row closed and swaps the checkbox for a selection circle. Each user
 * callback is re-checked against canInteract when the event fires, and busy disables dragging and
 * every click.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset

import com.calbevex.iplan.R
import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.feature.task.rememberTaskCheckboxArtwork
import com.calbevex.iplan.sharedui.TaskItemCheckbox
import com.calbevex.iplan.sharedui.TaskItemMetrics
import com.calbevex.iplan.sharedui.TaskItemView
import com.calbevex.iplan.sharedui.rememberTaskTitleCompletion
import com.calbevex.iplan.ui.theme.IPlanColors

import kotlin.math.roundToInt

/**
 * checked defaults to task.finished, so a caller can show a different checkbox state than the task
 * holds. canInteract is called at each gesture or click, not at composition, so it can block
 * events that happen between recompositions.
 */
@Composable
fun ExecutionTaskRow(
    task: TaskItem,
    selecting: Boolean,
    selected: Boolean,
    busy: Boolean,
    swipeOpen: Boolean,
    onSwipe: (Boolean) -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggle: () -> Unit,
    onSubtask: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    manualSorting: Boolean = false,
    titleBounds: ((Rect) -> Unit)? = null,
    checked: Boolean = task.finished,
    canInteract: () -> Boolean = { true },
) {
    val density = LocalDensity.current
    val deleteWidthPx = with(density) { TodoListMetrics.deleteWidth.toPx() }
    var dragging by remember { mutableStateOf(false) }
    // Open and not selecting means a target of minus the delete width, otherwise 0. For example, a
    // delete width of 80dp at density 2 gives -160f.
    val target = if (swipeOpen && !selecting) -deleteWidthPx else 0f
    // Keyed on task.id, so a slot reused for another task starts at that task's target instead of
    // keeping the previous task's offset. The initial value is read only once, and later target
    // changes reach the offset through the settle effect below.
    val offset = remember(task.id) { mutableFloatStateOf(target) }
    // This counter is incremented on every drag stop so the settle effect relaunches and pulls the
    // offset back to target, even when neither dragging nor target changed as a key.
    val settleRequest = remember(task.id) { mutableIntStateOf(0) }
    // derivedStateOf makes readers react only when the row crosses from closed to shifted, not on
    // every pixel of movement.
    val swipeRevealed = remember(task.id) { derivedStateOf { offset.floatValue < 0f } }
    val artwork = rememberTaskCheckboxArtwork()
    val checkboxTint = task.priority.executionCheckboxTint

    // Entering selection mode or going busy ends any drag in progress. Because dragging is a key
    // of the settle effect, the row then animates back to its target.
    LaunchedEffect(selecting, busy) {
        if (selecting || busy) dragging = false
    }
    // The effect relaunches whenever the task, the drag flag, the target or the settle counter
    // changes. The per-frame callback checks dragging again, so a drag that starts mid-animation
    // takes over the offset instead of fighting it.
    LaunchedEffect(task.id, dragging, target, settleRequest.intValue) {
        if (!dragging && offset.floatValue != target) animate(
            offset.floatValue,
            target,
            animationSpec = tween(TodoListMetrics.SwipeSettleMillis, easing = LinearOutSlowInEasing),
        ) { value, _ -> if (!dragging) offset.floatValue = value }
    }

    Box(
        modifier
            .fillMaxWidth()
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The delete layer is composed only outside selection mode, and only while the row is
        // open, being dragged or still shifted left. A closed, settled row therefore has nothing
        // behind it.
        if (!selecting && (swipeOpen || dragging || swipeRevealed.value)) Box(
            Modifier.matchParentSize().drawWithContent {
                // Draw the delete action only in the area uncovered by the swiped row.
                val start = (size.width + offset.floatValue).coerceIn(0f, size.width)
                // The size and canvas state are saved and then restored in finally, so the clip
                // cannot leak into later drawing even if drawContent throws.
                val previousSize = drawContext.size
                drawContext.canvas.save()
                try {
                    // With a width of 360 and an offset of -50, start is 310. Only the 50px strip
                    // from 310 to 360 of the right-aligned red box is drawn.
                    drawContext.transform.clipRect(start, 0f, size.width, size.height, ClipOp.Intersect)
                    drawContent()
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = previousSize
                }
            },
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The delete tap is disabled while busy and is also dropped when canInteract returns
            // false at tap time.
            Box(
                Modifier.width(TodoListMetrics.deleteWidth).fillMaxHeight()
                    .background(IPlanColors.red)
                    .clickable(enabled = !busy) { if (canInteract()) onDelete() },
                contentAlignment = Alignment.Center,
            ) {
                Text("删除", color = Color.White, fontSize = TodoListMetrics.titleSize)
            }
        }

        // This is the foreground that slides. The offset lambda reads the state during layout, so
        // dragging re-places the row without recomposing it. On release with a width of 160: a
        // velocity of -200 opens the row, a velocity of 200 closes it wherever it is, and a
        // velocity of 0 at offset -90 opens it because -90 is below -80.
        Column(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.floatValue.roundToInt(), 0) }
                .draggable(
                    state = rememberDraggableState { delta ->
                        if (dragging && canInteract()) {
                            // The offset is clamped to the delete width. From -150 with a delta of
                            // -30, the raw -180 becomes -160, and rightward deltas never pass 0.
                            offset.floatValue = (offset.floatValue + delta).coerceIn(-deleteWidthPx, 0f)
                        } else {
                            // If canInteract turns false mid-drag, the drag is abandoned. The
                            // offset then stays put until the stop handler bumps the settle
                            // counter.
                            dragging = false
                        }
                    },
                    orientation = Orientation.Horizontal,
                    enabled = !selecting && !busy,
                    onDragStarted = { dragging = canInteract() },
                    onDragStopped = { velocity ->
                        if (dragging && canInteract()) {
                            // A fast left fling opens the row; otherwise it opens when dragged past half the action width.
                            onSwipe(
                                velocity < -deleteWidthPx ||
                                    (!(velocity > deleteWidthPx) && offset.floatValue < -deleteWidthPx / 2f)
                            )
                        }
                        dragging = false
                        settleRequest.intValue++
                    },
                )
                .semantics { if (selecting) this.selected = selected }
                .combinedClickable(
                    enabled = !busy,
                    onLongClick = if (!manualSorting && !selecting) {
                        { if (canInteract()) onLongClick() }
                    } else {
                        // Passing null removes the long-press handler, so long press does nothing
                        // in manual sorting or in selection mode.
                        null
                    },
                    onClick = {
                        if (canInteract()) {
                            // Tapping an open row closes it rather than opening the task. In
                            // selection mode the tap always goes to onClick, which toggles
                            // selection for the caller.
                            if (swipeOpen && !selecting) onSwipe(false) else onClick()
                        }
                    },
                ),
        ) {
            // Bottom padding switches to the subtask spacing when subtasks follow, so the title
            // and the first subtask stay evenly spaced.
            TaskItemView(
                title = task.title,
                checked = checked,
                artwork = artwork,
                checkboxTint = checkboxTint,
                textColor = TodoListMetrics.textMain,
                onCheckedChange = { if (canInteract()) onToggle() },
                modifier = Modifier.padding(horizontal = TodoListMetrics.inset)
                    .padding(
                        top = TodoListMetrics.titleTop,
                        bottom = if (task.subtasks.isEmpty()) TodoListMetrics.titleBottom else TodoListMetrics.subtaskTop,
                    ),
                enabled = !busy,
                onCheckboxLongClick = { if (canInteract()) onLongClick() },
                onTitleBounds = titleBounds,
                checkboxContent = if (selecting) {
                    {
                        // The selection circle is always drawn in the checkbox slot. The checkmark
                        // artwork is laid over it only for selected rows.
                        Box(
                            Modifier.fillMaxWidth().wrapContentWidth(Alignment.Start)
                                .size(TaskItemMetrics.brushSize),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painterResource(R.drawable.icon_task_selection_check),
                                null,
                                Modifier.fillMaxSize(),
                                colorFilter = ColorFilter.tint(TodoListMetrics.selectionCircleTint),
                            )
                            if (selected) {
                                Image(
                                    artwork.check,
                                    null,
                                    Modifier.offset(x = TaskItemMetrics.checkOffset)
                                        .requiredSize(TaskItemMetrics.checkSize),
                                )
                            }
                        }
                    }
                } else {
                    // Outside selection mode no custom checkbox content is passed, and
                    // TaskItemView shows its own checkbox.
                    null
                },
            )

            if (task.subtasks.isNotEmpty()) {
                Column(
                    Modifier
                        .padding(start = TodoListMetrics.inset + TodoListMetrics.subtaskIndent, end = TodoListMetrics.inset)
                        .padding(bottom = TodoListMetrics.subtaskBottom)
                ) {
                    // Wrapping each subtask in key(subtask.id) ties its remembered completion and
                    // layout state to that subtask, even when the list reorders or an item is
                    // removed.
                    task.subtasks.forEach { subtask ->
                        key(subtask.id) {
                            val subtaskCompletion = rememberTaskTitleCompletion(subtask.finished)
                            // This holds the latest text layout so the strike modifier can draw
                            // over the measured text. It is null until the first layout pass.
                            val subtaskTextBounds = remember { mutableStateOf(null as TextLayoutResult?) }
                            Row(
                                Modifier.fillMaxWidth().heightIn(min = TodoListMetrics.subtaskHeight),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    Modifier.width(TodoListMetrics.checkboxSlot)
                                        .height(TodoListMetrics.subtaskHeight),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    // Subtask checkboxes are disabled in selection mode as well as
                                    // when busy. The row's own click handling still applies around
                                    // them.
                                    TaskItemCheckbox(
                                        checked = subtask.finished,
                                        artwork = artwork,
                                        tint = checkboxTint,
                                        onCheckedChange = { if (canInteract()) onSubtask(subtask.id) },
                                        modifier = Modifier.requiredSize(TodoListMetrics.checkboxHit).offset(x = (-TodoListMetrics.titleGap) / 2),
                                        enabled = !busy && !selecting,
                                    )
                                }
                                // Subtask titles stay on one line and end in an ellipsis, so every
                                // subtask row keeps the minimum height set above.
                                Text(
                                    text = subtask.title,
                                    modifier = subtaskCompletion.strikeModifier { subtaskTextBounds.value },
                                    color = subtaskCompletion.textColor(TodoListMetrics.text80),
                                    fontSize = TodoListMetrics.subtaskSize,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    onTextLayout = { subtaskTextBounds.value = it },
                                )
                            }
                        }
                    }
                }
            }
            // The separator sits inside the sliding column, so it moves with the row and is inset
            // on both sides like the content.
            Box(Modifier.fillMaxWidth().padding(start = TodoListMetrics.inset, end = TodoListMetrics.inset).height(TodoListMetrics.separator).background(IPlanColors.border))
        }
    }
}
