/*
 * Handles long-press drag reordering of task rows in a lazy list. A drag starts only when the
 * press lands inside a visible task row's recorded title bounds and that task sits in a group
 * other than "completed". The shared drag object then holds the task, its source group and the
 * pointer position. Each move recomputes the drop target. Release clears the drag state and, if a
 * drop was computed and interaction is still allowed, submits that drop, passes it to the commit
 * callback and removes its group from the collapsed list. Cancel only clears the drag state.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TaskGestureHandler(
    private val drag: TaskListDrag,
    private val canInteract: () -> Boolean,
    private val scroll: LazyListState,
    private val currentGroups: State<List<TaskDisplayGroup>>,
    private val openSwipeId: MutableState<String?>,
    private val submittedDrop: MutableState<TaskSortDrop?>,
    private val commitDrop: State<((TaskSortDrop) -> Unit)?>,
    private val collapsed: MutableState<List<String>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                if (canInteract()) {
                    // Only task rows whose title contains the press point can start a drag
                    val row = scroll.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                        val id = (item.key as? String)
                            ?.takeIf { it.startsWith("task:") }
                            ?.removePrefix("task:") ?: return@firstOrNull false
                        // The press offset is shifted by drag.origin before testing, to match the
                        // coordinates the title bounds were stored in.
                        drag.titleBounds[id]?.contains(offset + drag.origin) == true
                    }
                    val taskId = (row?.key as? String)?.removePrefix("task:")
                    // If the task id appears only in the "completed" group, group is null and no
                    // drag starts.
                    val group = currentGroups.value.firstOrNull { group ->
                        group.id != "completed" && group.tasks.any { it.id == taskId }
                    }
                    if (taskId != null && group != null) {
                        drag.taskId = taskId; drag.sourceGroup = group.id
                        // grabOffset is the press's distance below the row's top. For example, a
                        // press at y 130 on a row at offset 100 gives 30. The row cannot be null
                        // here, because taskId was read from it.
                        drag.position = offset; drag.grabOffset = offset.y - requireNotNull(row).offset
                        openSwipeId.value = null
                    }
                }
            },
            onDragEnd = {
                val drop = drag.drop
                drag.clear()
                if (drop != null && canInteract()) {
                    submittedDrop.value = drop
                    commitDrop.value?.invoke(drop)
                    // Dropping into a collapsed group also un-collapses it.
                    collapsed.value = collapsed.value - drop.groupId
                }
            },
            onDragCancel = drag::clear,
            onDrag = { change, _ ->
                if (drag.taskId != null && canInteract()) {
                    change.consume()
                    drag.position = change.position
                    // Each move updates the drop target from the new position and the current
                    // groups.
                    drag.updateDrop(scroll, currentGroups.value)
                }
            },
        )
    }
}
