/*
 * Draws a grouped, collapsible task list that supports selection, swipe-open rows, long-press drag
 * reordering with edge auto-scroll, and a delayed regroup after a task's completion changes.
 * Incoming tasks are first copied into a rendered snapshot, which lags while a completion
 * animation finishes. The snapshot is grouped by buildTaskGroups and then rearranged into a drag
 * preview before the LazyColumn shows it. Row keys use the prefixes "task:", "header:" and "gap:",
 * and the gesture handler and updateDrop use these keys to find the row under the pointer. Drag
 * state lives in one TaskListDrag object that is shared by the gesture, the auto-scroll loop and
 * the floating row. A submitted drop stays displayed until the caller reports busy.
 */
package com.calbevex.iplan.feature.todo

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.TaskCompletionFeedback
import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.sharedui.awaitTaskItemCompletion
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanIcon
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Every tap, toggle, delete and header callback below is gated by canDragCheck, so the list
 * ignores input while isBusy reports true, while a completion change has not yet been shown, and
 * while a drag is active.
 */
@Composable
fun ExecutionTaskList(
    tasks: List<TaskItem>,
    scopeKey: String,
    selecting: Boolean,
    selectedIds: Set<String>,
    isBusy: () -> Boolean,
    onTask: (String) -> Unit,
    onToggle: (String) -> Unit,
    onSubtask: (String) -> Unit,
    onLongSelect: (String) -> Unit,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
    onScheduleOverdue: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = TodoListMetrics.footerInset,
    completedOnly: Boolean = false,
    sorting: TaskSorting = TaskSorting(),
    listId: String? = null,
    inboxPlannerIds: List<String>? = null,
    taskLists: List<LocalEntity> = emptyList(),
    revision: ULong = 0uL,
    onReorder: ((TaskSortDrop) -> Unit)? = null,
    completionFeedback: () -> TaskCompletionFeedback? = { null },
) {
    // Holds the ids of collapsed groups and starts with only "completed" collapsed. It is keyed by
    // scopeKey, so each new scope starts again from that default.
    val collapsed = rememberSaveable(scopeKey) { mutableStateOf(listOf("completed")) }
    // Not keyed by scopeKey, so it keeps the previous scope and the scope-change effect can tell a
    // real switch from a restore of the same scope.
    val lastScope = rememberSaveable { mutableStateOf(scopeKey) }
    val initialized = rememberSaveable(scopeKey) { mutableStateOf(false) }
    // Stores the id of the single row whose swipe actions are open. Opening another row replaces
    // it.
    val openSwipeId = rememberSaveable(scopeKey) { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Snapshot that the list actually renders. It is replaced by tasks right away unless some
    // task's finished flag changed, in which case the replacement waits for the completion
    // animation.
    val renderedTasks = remember(scopeKey) { mutableStateOf(tasks) }
    val tasksById = remember(tasks) { tasks.associateBy { it.id } }
    val completionChanges =
        remember(renderedTasks.value, tasksById) {
            // Collects rendered tasks whose finished flag differs from the latest tasks. For
            // example, rendered A(finished=false) with incoming A(finished=true) adds A. A task
            // missing from the new list gives null and is not counted.
            renderedTasks.value.filter { rendered ->
                tasksById[rendered.id]?.finished?.let { it != rendered.finished } == true
            }
        }
    val completionChanged = completionChanges.isNotEmpty()
    // The remembered canInteract lambda reads this delegate, so it sees the current value without
    // being recreated on every composition.
    val currentCompletionChanged by rememberUpdatedState(completionChanged)
    // 忙碌或完成状态尚未同步到列表时不接受交互
    val canInteract =
        remember(isBusy) { { !isBusy() && !currentCompletionChanged } }

    // Restarts on every new tasks list, which cancels a wait still in progress for the previous
    // list.
    LaunchedEffect(scopeKey, tasks) {
        if (!completionChanged) {
            renderedTasks.value = tasks
            return@LaunchedEffect
        }
        // Feedback is used only when exactly one task changed and it matches both that task's id
        // and its new finished state. Otherwise elapsed is 0.
        val feedback =
            completionFeedback()
                ?.takeIf { item ->
                    completionChanges.singleOrNull()?.id == item.taskId &&
                        tasksById[item.taskId]?.finished == item.finished
                }
        // Time already spent since feedback began. For example, a start 120 ms ago passes 120 to
        // awaitTaskItemCompletion.
        val elapsed = feedback?.let { SystemClock.elapsedRealtime() - it.startedAtMillis } ?: 0L
        awaitTaskItemCompletion(elapsed)
        // A rendered task that was unfinished has just been completed, so the completed group is
        // expanded to show where it lands.
        if (completionChanges.any { !it.finished }) {
            collapsed.value = collapsed.value - "completed"
        }
        renderedTasks.value = tasks
    }
    // Read on each composition and used as a remember key, so grouping is rebuilt when the date
    // differs at a later recomposition.
    val today = LocalDate.now()
    val groups =
        remember(
            renderedTasks.value,
            sorting,
            listId,
            inboxPlannerIds,
            taskLists,
            today,
            completedOnly,
        ) {
            buildTaskGroups(
                tasks = renderedTasks.value,
                today = today,
                sorting = sorting,
                listId = listId,
                inboxPlannerIds = inboxPlannerIds,
                taskLists = taskLists,
                completedOnly = completedOnly,
            )
        }
    val canDrop = onReorder != null && !selecting && !completedOnly
    // A new TaskListDrag is created when scope, revision or drop permission changes, which
    // discards any drag in progress.
    val drag = remember(scopeKey, revision, canDrop) { TaskListDrag() }
    val canDragCheck = remember(canInteract, drag) { { canInteract() && drag.taskId == null } }
    // Keeps the last dropped position on screen until the caller reacts. A new revision or scope
    // resets it.
    val submittedDrop = remember(scopeKey, revision) { mutableStateOf<TaskSortDrop?>(null) }
    // Waits for isBusy to turn true, taken as the caller accepting the drop, and then clears it.
    // If isBusy never becomes true, the preview stays until revision or scopeKey changes.
    LaunchedEffect(isBusy, submittedDrop.value) {
        if (submittedDrop.value != null) {
            // 等到忙碌状态出现后再清除已提交的放置位置
            snapshotFlow { isBusy() }.first { it }
            submittedDrop.value = null
        }
    }
    val currentGroups by rememberUpdatedState(groups)
    val currentOnReorder by rememberUpdatedState(onReorder)
    // The group header height in pixels. It sets the size of the top and bottom auto-scroll zones
    // and the base of the scroll step.
    val edge = with(LocalDensity.current) { TodoListMetrics.groupHeight.toPx() }

    // 拖动靠近列表上下边缘时自动滚动
    LaunchedEffect(drag.taskId) {
        // Runs about once per 16 ms for as long as a task is being dragged, because drag.taskId is
        // read again on each pass.
        while (drag.taskId != null) {
            // If the list becomes busy or a completion is pending during a drag, the drag is
            // abandoned.
            if (!canInteract()) {
                drag.clear()
                break
            }
            val viewportEnd = listState.layoutInfo.viewportEndOffset
            val y = drag.position.y
            // With edge = 48 and viewportEnd = 800, y = 30 gives -1 (scroll up), y = 780 gives 1,
            // and y = 400 gives 0.
            val direction =
                if (y < edge) {
                    -1
                } else if (y > viewportEnd - edge) {
                    1
                } else {
                    0
                }
            // Each step scrolls edge/10, for example 4.8 px per tick. The drop target is
            // recomputed only when the list actually moved, so at either end of the list nothing
            // is redone.
            if (direction != 0 && listState.scrollBy(direction * edge / 10f) != 0f) {
                drag.updateDrop(listState, currentGroups)
            }
            delay(16)
        }
    }

    // A live drag target takes precedence, and after release the submitted target keeps the
    // preview in place.
    val shownDrop = drag.drop ?: submittedDrop.value
    val draggedTask = renderedTasks.value.firstOrNull { it.id == (shownDrop?.taskId ?: drag.taskId) }
    // 把被拖动的任务预先放到目标位置显示
    val displayGroups =
        if (shownDrop != null && draggedTask != null) {
            // Removes the dragged task from every group and reinserts it next to the anchor in the
            // target group. For example, [A,B,C] with A dropped after C becomes [B,C,A].
            groups.map { group ->
                val groupTasks = group.tasks.filter { it.id != draggedTask.id }.toMutableList()
                if (group.id == shownDrop.groupId) {
                    val index = groupTasks.indexOfFirst { it.id == shownDrop.anchorId }
                    if (index >= 0) {
                        groupTasks.add(index + if (shownDrop.after) 1 else 0, draggedTask)
                    }
                }
                group.copy(tasks = groupTasks)
            }
        } else {
            groups
        }

    val gesture =
        if (canDrop) {
            // The detector restarts when the drag object or the canInteract lambda changes.
            Modifier.pointerInput(drag, canInteract) {
                detectDragGesturesAfterLongPress(
                    onDragStart = { start ->
                        if (canInteract()) {
                            // Hit-tests the press against visible item offsets, and only items
                            // with a "task:" key found in a current group can start a drag.
                            val item =
                                listState.layoutInfo.visibleItemsInfo.firstOrNull {
                                    start.y >= it.offset && start.y < it.offset + it.size
                                }
                            val key = item?.key as? String
                            val taskId = key?.takeIf { it.startsWith("task:") }?.removePrefix("task:")
                            val group = currentGroups.firstOrNull { group -> group.tasks.any { it.id == taskId } }
                            if (item != null && taskId != null && group != null) {
                                openSwipeId.value = null
                                // The last argument is the finger's distance from the row top, so
                                // the floating row stays under the same point of the finger.
                                drag.start(taskId, group.id, start, start.y - item.offset)
                            }
                        }
                    },
                    onDrag = { change, amount ->
                        if (drag.taskId != null) {
                            // Consumed so that the LazyColumn does not also scroll from the same
                            // movement.
                            change.consume()
                            drag.moveBy(amount)
                            drag.updateDrop(listState, currentGroups)
                        }
                    },
                    onDragEnd = {
                        val target = drag.drop
                        if (target != null) {
                            // Set before onReorder is called, so the preview holds at the target
                            // until the busy state clears it.
                            submittedDrop.value = target
                            currentOnReorder?.invoke(target)
                        }
                        drag.clear()
                    },
                    onDragCancel = { drag.clear() },
                )
            }
        } else {
            Modifier
        }

    // Scrolls to the top only when the scope really differs from the saved one, so restoring the
    // same scope keeps the scroll position.
    LaunchedEffect(scopeKey) {
        if (lastScope.value != scopeKey) {
            listState.scrollToItem(0)
            lastScope.value = scopeKey
        }
    }
    // On the first non-empty load of a scope, if every task is finished, all groups are expanded
    // so the completed tasks are not hidden behind a collapsed header.
    LaunchedEffect(scopeKey, tasks.isNotEmpty()) {
        if (!initialized.value && tasks.isNotEmpty()) {
            if (tasks.all { it.finished }) {
                collapsed.value = emptyList()
            }
            initialized.value = true
        }
    }
    // Any open swipe row is closed when selection mode starts or the list scrolls.
    LaunchedEffect(selecting, listState.isScrollInProgress) {
        if (selecting || listState.isScrollInProgress) {
            openSwipeId.value = null
        }
    }
    // Headers are shown only when there are several groups or a completed or overdue group exists.
    // Without headers, collapsing has no effect.
    val showHeaders = groups.size >= 2 || groups.any { it.id == "completed" || it.id == "overdue" }

    Box(modifier.fillMaxSize()) {
        // The empty text sits under the LazyColumn, which is still composed on top of it.
        if (tasks.isEmpty() || completedOnly && groups.isEmpty()) {
            Text(
                "暂无任务",
                Modifier.align(Alignment.Center),
                color = TodoListMetrics.textUnselected,
                fontSize = TodoListMetrics.emptySize,
            )
        }
        LazyColumn(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { drag.origin = it.positionInRoot() }
                .then(gesture),
            state = listState,
            contentPadding = PaddingValues(bottom = bottomInset),
        ) {
            // The key prefixes set here are the ones that the drag start and updateDrop parse to
            // identify tasks and headers.
            displayGroups.forEachIndexed { index, group ->
                if (showHeaders) {
                    if (index > 0) {
                        item(key = "gap:${group.id}", contentType = TaskListContentType.Gap) {
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                    item(key = "header:${group.id}", contentType = TaskListContentType.Header) {
                        TaskGroupHeader(
                            title = group.title,
                            collapsed = collapsed.value.contains(group.id) && !completedOnly,
                            onToggle = {
                                if (canDragCheck()) {
                                    // Toggles this group's id in the collapsed list.
                                    collapsed.value =
                                        if (collapsed.value.contains(group.id)) {
                                            collapsed.value - group.id
                                        } else {
                                            collapsed.value + group.id
                                        }
                                }
                            },
                            onSchedule =
                                if (group.id == "overdue" && !selecting) {
                                    {
                                        if (canDragCheck()) {
                                            // Passes the ids of every task currently shown in the
                                            // overdue group.
                                            onScheduleOverdue(
                                                group.tasks
                                                    .map(TaskItem::id)
                                                    .toSet(),
                                            )
                                        }
                                    }
                                } else {
                                    null
                                },
                        )
                    }
                }
                // A collapsed group still shows its tasks while the drop preview targets it, so
                // the dragged task stays visible in its new place.
                val visible =
                    !showHeaders || completedOnly || !collapsed.value.contains(group.id) ||
                        shownDrop?.groupId == group.id
                if (visible) {
                    items(
                        group.tasks,
                        key = { "task:${it.id}" },
                        contentType = {
                            if (it.subtasks.isEmpty()) TaskListContentType.Task else TaskListContentType.TaskWithSubtasks
                        },
                    ) { task ->
                        val dragging by remember(task.id, drag) { derivedStateOf { drag.taskId == task.id } }
                        // The latest task state is shown at the rendered position, so a completed
                        // row updates its look before it moves. The dragged row is drawn with
                        // alpha 0 so it keeps its slot.
                        ExecutionTaskRow(
                            tasksById[task.id] ?: task,
                            selecting,
                            task.id in selectedIds,
                            false,
                            openSwipeId.value == task.id,
                            { open -> openSwipeId.value = if (open) task.id else null },
                            {
                                if (canDragCheck()) {
                                    if (selecting) onSelect(task.id) else onTask(task.id)
                                }
                            },
                            { if (canDragCheck()) onLongSelect(task.id) },
                            { if (canDragCheck()) onToggle(task.id) },
                            { subtaskId -> if (canDragCheck()) onSubtask(subtaskId) },
                            { if (canDragCheck()) onDelete(task.id) },
                            Modifier.alpha(if (dragging) 0f else 1f),
                            sorting.manual && canDrop,
                        )
                    }
                }
            }
        }
        // Draws the floating copy above the list at the pointer position minus the grab offset.
        if (drag.taskId != null && draggedTask != null) {
            ExecutionTaskRow(
                draggedTask,
                false,
                false,
                true,
                false,
                {},
                {},
                {},
                {},
                {},
                {},
                Modifier
                    .zIndex(1f)
                    .offset { IntOffset(0, (drag.position.y - drag.grabOffset).toInt()) },
                true,
            )
        }
    }
}

/**
 * A clickable header row that toggles collapse. The arrow turns 90° when the group is expanded,
 * and a calendar button appears only when onSchedule is given.
 */
@Composable
private fun TaskGroupHeader(
    title: String,
    collapsed: Boolean,
    onToggle: () -> Unit,
    onSchedule: (() -> Unit)?,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(TodoListMetrics.groupHeight)
            .clickable(onClick = onToggle)
            .padding(horizontal = TodoListMetrics.inset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            color = TodoListMetrics.text80,
            fontSize = TodoListMetrics.groupTitleSize,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.width(TodoListMetrics.titleGap))
        IPlanIcon(
            AppIcon.Arrow,
            null,
            Modifier
                .size(TodoListMetrics.groupChevronSide)
                .rotate(if (collapsed) 0f else 90f),
            Color.Black.copy(alpha = 0.25f),
        )
        Spacer(Modifier.weight(1f))
        onSchedule?.let {
            TextButton(it) {
                IPlanIcon(
                    AppIcon.Calendar,
                    null,
                    Modifier.size(TodoListMetrics.groupChevronSide),
                    TodoListMetrics.text80,
                )
            }
        }
    }
}

/** 按当前指针位置在可见任务/分组头上命中拖动目标 */
internal fun TaskListDrag.updateDrop(
    state: LazyListState,
    groups: List<TaskDisplayGroup>,
) {
    // Without an active drag there is nothing to update.
    val taskId = taskId ?: return
    // If no visible item is under the pointer, the previous drop is kept.
    val item =
        state.layoutInfo.visibleItemsInfo.firstOrNull {
            position.y >= it.offset && position.y < it.offset + it.size
        } ?: return
    val key = item.key as? String ?: return
    // While the pointer is over the dragged task's own slot, the previous target is kept.
    if (key == "task:$taskId") return
    val group =
        groups.firstOrNull { group ->
            key == "header:${group.id}" ||
                group.tasks.any { "task:${it.id}" == key }
        }

    // Dropping into the completed group is refused, and dropping into overdue is refused unless
    // the drag started there.
    if (group == null || group.id == "completed" || group.id == "overdue" && sourceGroup != group.id) {
        drop = null
        return
    }

    val header = key.startsWith("header:")
    // On a header, the anchor is the group's first task other than the dragged one with after =
    // false, which inserts at the top. A group with no other task gives no target.
    val anchor =
        if (header) {
            group.tasks.firstOrNull { it.id != taskId }?.id
        } else {
            key.removePrefix("task:")
        }
    drop =
        anchor?.let {
            TaskSortDrop(
                taskId = taskId,
                anchorId = it,
                groupId = group.id,
                after = !header && position.y >= item.offset + item.size / 2f,
            )
        }
}
