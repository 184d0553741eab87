/*
 * Renders one row of a lazy task list, called on a LazyItemScope with the row index. It takes the
 * freshest copy of the task and overrides its checked state with any pending completion feedback.
 * It then hands selection, swipe and drag state plus the callbacks to ExecutionTaskRow. Rows share
 * the open-swipe id through one MutableState and the drag through TaskListDrag.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.calbevex.iplan.data.TaskCompletionFeedback
import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.sharedui.TaskItemMetrics

/**
 * Holds one list snapshot and its callbacks, and is invoked once for each visible index.
 */
internal class ExecutionTaskListItem(
    private val items: List<TaskItem>,
    private val latestTasks: Map<String, TaskItem>,
    private val drag: TaskListDrag,
    private val completionFeedback: () -> TaskCompletionFeedback?,
    private val selectedIds: Set<String>,
    private val sorting: TaskSorting,
    private val canDrag: Boolean,
    private val selecting: Boolean,
    private val openSwipeIdState: MutableState<String?>,
    private val onSelect: (TaskItem) -> Unit,
    private val onTask: (TaskItem) -> Unit,
    private val onLongSelect: (TaskItem) -> Unit,
    private val onToggle: (TaskItem) -> Unit,
    private val onSubtask: (String) -> Unit,
    private val onDelete: (TaskItem) -> Unit,
    private val canInteractWithRow: () -> Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // items fixes the order, but a newer copy in latestTasks with the same id replaces the
        // listed task. A task missing from the map is shown as listed.
        val task = items[index].let { current -> latestTasks[current.id] ?: current }
        // Runs on leaving composition or when the key changes, and clears the drag only if this
        // row owns it. This keeps a dragged row that scrolls away from leaving a stale drag
        // behind.
        DisposableEffect(drag, task.id) {
            onDispose { if (drag.taskId == task.id) drag.clear() }
        }
        // Pending completion feedback overrides the stored finished state of the row.
        val checkedOverride by remember(task.id, completionFeedback) {
            // Structural equality means readers recompose only when the override value actually
            // changes.
            derivedStateOf(structuralEqualityPolicy()) {
                CheckedOverride(completionFeedback, task)()
            }
        }
        val active = task.id in selectedIds
        // Opening a row's swipe writes its id and closing writes null, so at most one row reads as
        // open.
        val swipeOpen = openSwipeIdState.value == task.id
        // A null override falls back to task.finished, and the drag handle shows only for manual
        // sorting when dragging is allowed.
        ExecutionTaskRow(
            task = task,
            selecting = selecting,
            selected = active,
            busy = false,
            swipeOpen = swipeOpen,
            onSwipe = { open -> openSwipeIdState.value = if (open) task.id else null },
            onClick = { if (selecting) onSelect(task) else onTask(task) },
            onLongClick = { onLongSelect(task) },
            onToggle = { onToggle(task) },
            onSubtask = onSubtask,
            onDelete = { onDelete(task) },
            modifier = Modifier
                .animateItem(
                    fadeInSpec = tween(TaskItemMetrics.MoveMillis, easing = TaskItemMetrics.easeOut),
                    placementSpec = tween(TaskItemMetrics.MoveMillis, easing = TaskItemMetrics.easeOut),
                    fadeOutSpec = tween(TaskItemMetrics.MoveMillis, easing = TaskItemMetrics.easeOut),
                )
                // The row being dragged is hidden in place.
                .alpha(if (drag.taskId == task.id) 0f else 1f),
            checked = checkedOverride ?: task.finished,
            manualSorting = sorting.manual && canDrag,
            canInteract = canInteractWithRow,
        )
    }
}
