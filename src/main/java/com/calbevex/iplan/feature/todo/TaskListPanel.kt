/*
 * Renders one scope's task list with a progress header, multi-select, a sorting sheet, a move
 * sheet, a delete dialog and a date-range sheet. Most user actions become a JSON action object
 * with a "type" and are passed to mutate. mutate sends it through store.writeTracked under a fresh
 * request id and records that id in pendingRequest. An effect then waits for the id to appear in
 * store.operationResults, runs the follow-up for that action kind, and consumes the result.
 * Sorting changes and drag reorders skip that tracking and call store.mutateTasks directly with
 * the snapshot revision as expected_revision.
 */
package com.calbevex.iplan.feature.todo

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.seconds
import com.calbevex.iplan.feature.task.DeleteTaskDialog
import com.calbevex.iplan.feature.task.PlanSelectionContentView
import com.calbevex.iplan.feature.task.PlanSelectionOption
import com.calbevex.iplan.feature.task.PlanSelectionSheetHeight
import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.feature.task.TaskPriority
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.BottomSheetHeight
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionMode
import com.calbevex.iplan.ui.components.date.DateSelectionSheet
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 任务列表面板：任务视图、多选、进度、排序与移动面板、删除确认以及操作结果监听。
 */
@Composable
fun TaskListPanel(
    tasks: List<TaskItem>,
    scopeKey: String,
    store: LocalDataStore,
    onTask: (String) -> Unit,
    onSelectingChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = TodoListMetrics.footerInset,
    list: LocalEntity? = null,
    arrangementId: String? = null,
    showSorting: Boolean = false,
    dismissSorting: () -> Unit = {},
    inboxPlannerIds: List<String>? = null,
    taskLists: List<LocalEntity> = emptyList(),
) {
    // Each piece of state passes scopeKey as a key, so switching scope starts with a fresh
    // selection, dialogs and pending request instead of carrying them over.
    var isSelecting by rememberSaveable(scopeKey) { mutableStateOf(false) }
    var selectedIds by rememberSaveable(scopeKey) { mutableStateOf(emptyList<String>()) }
    var deletingIds by rememberSaveable(scopeKey) { mutableStateOf(emptyList<String>()) }
    // key(scopeKey) gives each scope its own move-sheet state, so a sheet opened in one scope does
    // not survive a scope change.
    val moveSheetState = key(scopeKey) { rememberBottomSheetContainerState() }
    // This is the project whose task lists the move sheet offers; while it is null the sheet
    // builds no options. It is plain remember, not rememberSaveable, so it is lost when the state
    // is restored.
    var moveProjectId by remember(scopeKey) { mutableStateOf<String?>(null) }
    var showSchedule by rememberSaveable(scopeKey) { mutableStateOf(false) }
    // This is set to true only when a tracked "schedule" result arrives, and it is passed to
    // DateSelectionSheet as accepted.
    var dateAccepted by rememberSaveable(scopeKey) { mutableStateOf(false) }
    var finishedOnly by rememberSaveable(scopeKey) { mutableStateOf(false) }
    // These hold the id and "type" of the single tracked write in flight. mutate refuses new
    // writes while that id's result is still unconsumed.
    var pendingRequest by rememberSaveable(scopeKey) { mutableStateOf<String?>(null) }
    var pendingKind by rememberSaveable(scopeKey) { mutableStateOf<String?>(null) }
    val sorting = list.taskSorting()
    // The list is sortable only when it exists and its "is_archived" flag is false, so canSort
    // being true also means list is non-null.
    val canSort = list != null && list.flag("is_archived") == false
    // This snapshot revision is sent as expected_revision with both sorting changes and reorders.
    val revision = LocalCoreSnapshot.current.revision
    val sortingSheetState = rememberBottomSheetContainerState()

    // This local overload fills in the current list, tasks, sorting and revision. It does nothing
    // when no list is shown.
    fun saveSorting(next: TaskSorting, seedOrder: Boolean) {
        saveSorting(list ?: return, tasks, sorting, store, revision.toLong(), next, seedOrder)
    }

    // Called for drag-and-drop drops in manual sorting. It writes untracked, so a reorder never
    // touches pendingRequest or the selection.
    fun reorder(drop: TaskSortDrop) {
        val entity = list ?: return
        val zone = ZoneId.systemDefault()
        store.mutateTasks(setOf(drop.taskId), buildJsonObject {
            put("type", "reorder_task")
            put("list_id", entity.id)
            put("expected_revision", JsonPrimitive(revision.toLong()))
            put("moved_id", drop.taskId)
            put("anchor_id", drop.anchorId)
            put("after", drop.after)
            // "today" is taken in the same zone that is reported in time_zone.
            put("today", LocalDate.now(zone).toString())
            // 归一化为 Z 的时区按 UTC 上报
            put("time_zone", if (zone.normalized().id == "Z") "UTC" else zone.id)
        })
    }

    // The sheet keeps the lambda it was given when pushed, and rememberUpdatedState lets that
    // lambda read the latest sorting, busy state and list. targetListId is captured at push time,
    // so the options turn off if the panel has since switched to another list.
    val manualSortingContent by rememberUpdatedState<@Composable (Boolean, String) -> Unit> { interactionEnabled, targetListId ->
        val enabled = interactionEnabled && canSort && !store.busy && !sorting.manual && list?.id == targetListId

        // The visible check stops a second tap from saving again after pop. Passing seedOrder =
        // true asks saveSorting to seed the manual order from the current order.
        fun chooseManual(seedOrder: Boolean) {
            if (enabled && sortingSheetState.visible) {
                saveSorting(sorting.copy(manual = true), seedOrder)
                sortingSheetState.pop()
            }
        }

        // The four arguments are: the enabled flag, switch without seeding, switch with seeding,
        // and a plain pop back to the settings page.
        ManualSortingContentView(enabled, { chooseManual(false) }, { chooseManual(true) }, { sortingSheetState.pop() })
    }
    val sortingContent by rememberUpdatedState<@Composable (Boolean) -> Unit> { interactionEnabled ->
        Box(Modifier.padding(bottom = IPlanDimensions.gap)) {
            TaskSortingSettingsView(
                sorting,
                canSort,
                store.busy || !interactionEnabled,
                ::saveSorting,
                {
                    // Manual mode is never chosen directly from the settings page. It pushes a
                    // confirmation page on top, but only for a sortable list that is not already
                    // manual.
                    if (interactionEnabled && canSort && !store.busy && !sorting.manual) {
                        val targetListId = list!!.id
                        sortingSheetState.push("切换到手动排序", BottomSheetHeight.WrapContent) { enabled ->
                            manualSortingContent(enabled, targetListId)
                        }
                    }
                },
            )
        }
    }
    // The parent's showSorting flag drives the sheet: it opens when the flag is true and closes
    // when it is false. Closing the sheet calls dismissSorting so the parent can clear its flag.
    LaunchedEffect(showSorting) {
        if (showSorting) {
            sortingSheetState.show("排序", BottomSheetHeight.WrapContent) { enabled -> sortingContent(enabled) }
        } else {
            sortingSheetState.dismiss()
        }
    }
    BottomSheetContainerView(
        sortingSheetState,
        background = LocalAppPreferences.current.paperColor.color,
        onDismissed = dismissSorting,
    )
    // With finishedOnly on, unfinished tasks are hidden; otherwise every task is shown.
    val shownTasks = tasks.filterNot { finishedOnly && !it.finished }
    // selectedIds can briefly hold ids that are no longer in tasks, until the pruning effect runs.
    // selectedTasks keeps only those still present.
    val selectedTasks = tasks.filter { selectedIds.contains(it.id) }
    val sourceProjectIds = selectedTasks.map { it.projectId }.distinct()
    val sourceProjectId = sourceProjectIds.singleOrNull()
    // Move and inbox actions need every selected id to resolve to a task, and all of them to share
    // one project. Example: three tasks from project A give "A" and true; adding one from project
    // B makes singleOrNull null, so false. An empty selection is also false.
    val canUseInboxActions = sourceProjectId != null && selectedTasks.size == selectedIds.size
    val context = LocalContext.current

    // The toast appears only on a real change of mode, not on repeated calls.
    fun updateSelectionMode(enabled: Boolean) {
        if (isSelecting == enabled) return
        isSelecting = enabled
        Toast.makeText(context, if (enabled) "已进入多选模式" else "已退出多选模式", Toast.LENGTH_SHORT).show()
    }

    fun cancelSelection() {
        updateSelectionMode(false)
        selectedIds = emptyList()
    }

    // A write is dropped while the store is busy or while the previous tracked result is still
    // waiting to be consumed.
    fun mutate(ids: Set<String>, action: JsonObject) {
        if (store.busy) return
        val request = pendingRequest
        if (request != null && store.operationResults.containsKey(request)) return
        // 按当前分组与排序后的显示顺序提交
        val ordered = buildTaskGroups(tasks, sorting = sorting)
            .flatMap { it.tasks }
            .filter { ids.contains(it.id) }
            .map { it.id }
            .toSet()
        // The request id is stored before the write starts so the result effect can match it.
        // pendingKind reads the action's "type", which every action built here includes.
        val requestId = UUID.randomUUID().toString()
        pendingRequest = requestId
        pendingKind = action.getValue("type").jsonPrimitive.content
        store.writeTracked(requestId) { repository ->
            repository.mutateTasks(ordered, action)
            null
        }
    }

    // Options are recomputed only when the snapshot or the source project changes. Archived lists
    // are left out. Lists with a representative plan sort first (false sorts before true), then
    // the inbox, then title, then id. Each option carries unfinished and finished counts; a list
    // with 5 tasks, 2 of them finished, shows 3 and 2.
    val moveContent by rememberUpdatedState<@Composable (Boolean) -> Unit> { interactionEnabled ->
        val snapshot = store.snapshot
        val projectId = moveProjectId
        val options = remember(snapshot, projectId) {
            if (projectId == null) {
                emptyList<PlanSelectionOption>()
            } else {
                val now = LocalDate.now()
                val tasksByList = snapshot.tasks.groupBy { it.listId }
                snapshot.related(CoreKind.TaskList, "project_id", projectId)
                    .filter { !it.flag("is_archived") }
                    .sortedWith(
                        compareBy<LocalEntity> {
                            representativePlan(snapshot.related(CoreKind.PeriodPlan, "task_list_id", it.id), now) == null
                        }
                            .thenByDescending { it.flag("is_inbox") }
                            .thenBy { it.title }
                            .thenBy { it.id }
                    )
                    .map { entity ->
                        val listTasks = tasksByList[entity.id] ?: emptyList()
                        val finished = listTasks.count { it.finished }
                        PlanSelectionOption(
                            entity.id,
                            if (entity.flag("is_inbox")) "收集箱" else entity.title,
                            listTasks.size - finished,
                            finished,
                        )
                    }
            }
        }
        // Options are enabled only while the selection still comes from the project the sheet was
        // opened for.
        val enabled = interactionEnabled && canUseInboxActions && sourceProjectId == projectId
        PlanSelectionContentView(
            options,
            enabled,
            onSelected = { id ->
                if (moveSheetState.visible && !store.busy && !store.accountBusy && canUseInboxActions &&
                    sourceProjectId == projectId
                ) {
                    // The target is checked again against the current snapshot at tap time: it
                    // must still exist, still belong to the project, and still be unarchived.
                    val target = store.snapshot.find(CoreKind.TaskList, id)
                    if (target != null && target.text("project_id") == projectId && !target.flag("is_archived")) {
                        mutate(selectedIds.toSet(), buildJsonObject {
                            put("type", "move")
                            put("list_id", id)
                        })
                    }
                }
            },
        )
    }

    // The move sheet closes on its own once the selection stops matching its project. This waits
    // until the store is idle, so it does not close in the middle of a write.
    LaunchedEffect(moveSheetState, moveProjectId, sourceProjectId, canUseInboxActions, store.busy) {
        if (moveSheetState.visible && !store.busy && (!canUseInboxActions || sourceProjectId != moveProjectId)) {
            moveSheetState.dismiss()
        }
    }

    // When the tracked result arrives, "schedule" marks the date sheet as accepted and "move"
    // closes the move sheet. Every kind except "schedule_today" leaves selection mode. Only after
    // that is the result consumed and pendingRequest cleared, which unblocks mutate.
    LaunchedEffect(store.operationResults, pendingRequest) {
        val requestId = pendingRequest
        if (requestId != null && store.operationResults.containsKey(requestId)) {
            when (pendingKind) {
                "schedule" -> dateAccepted = true
                "move" -> moveSheetState.dismiss()
            }
            if (pendingKind != "schedule_today") cancelSelection()
            store.consumeOperation(requestId)
            pendingRequest = null
        }
    }

    // Whenever the task id list changes, selected ids whose tasks have disappeared are dropped.
    LaunchedEffect(tasks.map { it.id }) {
        selectedIds = selectedIds.filter { id -> tasks.any { it.id == id } }
    }

    // The parent is told about every change of selection mode, and is told false when the panel
    // leaves composition so it is not left thinking selection is active.
    LaunchedEffect(isSelecting) { onSelectingChanged(isSelecting) }
    DisposableEffect(Unit) { onDispose { onSelectingChanged(false) } }
    // Back leaves selection mode, but not while a write is running.
    BackHandler(enabled = isSelecting && !store.busy) {
        cancelSelection()
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The progress header appears only for a list that is not the inbox. An explicit
        // arrangementId chooses the plan; otherwise the list's representative plan is used.
        if (list != null && list.flag("is_inbox") == false) {
            val snapshot = store.snapshot
            val currentPlan = when {
                arrangementId != null -> snapshot.find(CoreKind.PeriodPlan, arrangementId)
                else -> representativePlan(snapshot.related(CoreKind.PeriodPlan, "task_list_id", list.id))
            }
            // Tapping the progress header toggles between all tasks and finished tasks only.
            TaskListProgress(tasks, currentPlan) { finishedOnly = !finishedOnly }
        }
        // Drag reordering is offered only for a sortable list in manual mode; passing null turns
        // it off.
        val onReorder: ((TaskSortDrop) -> Unit)? = if (canSort && sorting.manual) {
            { drop -> reorder(drop) }
        } else {
            null
        }
        ExecutionTaskList(
            tasks,
            scopeKey,
            isSelecting,
            selectedIds.toSet(),
            { store.busy },
            onTask,
            store::toggleTask,
            store::toggleSubtask,
            { id ->
                updateSelectionMode(true)
                // A long press enters selection mode and adds the id only once.
                if (!selectedIds.contains(id)) {
                    selectedIds = selectedIds + id
                }
            },
            { id ->
                selectedIds = if (selectedIds.contains(id)) selectedIds - id else selectedIds + id
            },
            { deletingIds = listOf(it) },
            { ids ->
                mutate(ids, buildJsonObject {
                    // "start" is today's date converted with seconds(), sent along with the device
                    // zone id.
                    put("type", "schedule_today")
                    put("start", LocalDate.now().seconds())
                    put("time_zone", ZoneId.systemDefault().id)
                })
            },
            Modifier.weight(1f),
            if (isSelecting) TodoListMetrics.gap else bottomInset,
            finishedOnly,
            sorting,
            list?.id,
            inboxPlannerIds,
            taskLists,
            revision,
            onReorder,
            { store.taskCompletionFeedback },
        )

        if (isSelecting) {
            val shownIds = shownTasks.map { it.id }
            TaskSelectionBar(
                selectedIds.size,
                selectedIds.toSet() == shownIds.toSet() && shownTasks.isNotEmpty(),
                canUseInboxActions,
                store.busy,
                {
                    // If exactly the shown tasks are selected, this clears the selection.
                    // Otherwise it selects exactly the shown tasks and drops hidden ones. Example:
                    // 4 shown with 3 selected gives all 4; pressing again gives none.
                    selectedIds = if (selectedIds.toSet() == shownTasks.map { it.id }.toSet()) {
                        emptyList()
                    } else {
                        shownTasks.map { it.id }
                    }
                },
                {
                    if (canUseInboxActions && !store.busy && !store.accountBusy) {
                        // The sheet is opened for the project the selection comes from, which the
                        // move checks later compare against.
                        moveProjectId = sourceProjectId
                        moveSheetState.show("移动任务", BottomSheetHeight.Fixed(PlanSelectionSheetHeight)) { enabled ->
                            moveContent(enabled)
                        }
                    }
                },
                { priority: TaskPriority ->
                    mutate(selectedIds.toSet(), buildJsonObject {
                        put("type", "priority")
                        // Both sets both flags. Important gives important=true and urgent=false.
                        put("important", priority == TaskPriority.Important || priority == TaskPriority.Both)
                        put("urgent", priority == TaskPriority.Urgent || priority == TaskPriority.Both)
                    })
                },
                {
                    // The accepted flag is reset first so that a result from an earlier schedule
                    // does not mark the new sheet as accepted.
                    dateAccepted = false
                    showSchedule = true
                },
                { deletingIds = selectedIds },
                { cancelSelection() },
                Modifier.padding(horizontal = TodoListMetrics.inset).padding(bottom = TodoListMetrics.gap),
                selectedTasks.map { it.priority }.toSet(),
                { priority: TaskPriority ->
                    val projectId = selectedTasks.map { it.projectId }.distinct().singleOrNull()
                    // Priority labels depend on the selection's single project, if there is one,
                    // and on whether cloud membership is active.
                    val project = store.snapshot.find(CoreKind.Project, projectId)
                    priority.displayName(project, store.cloudState.membership?.active == true)
                },
            )
        }
    }

    if (deletingIds.isNotEmpty()) {
        val ids = deletingIds.toSet()
        DeleteTaskDialog(
            {
                // Clearing deletingIds closes the dialog right away. The ids were copied into ids
                // before that, so the delete still uses them.
                deletingIds = emptyList()
                mutate(ids, buildJsonObject { put("type", "delete") })
            },
            { deletingIds = emptyList() },
            !store.busy && !store.accountBusy,
        )
    }

    BottomSheetContainerView(
        moveSheetState,
        enabled = !store.busy && !store.accountBusy,
        background = LocalAppPreferences.current.paperColor.color,
        onDismissed = { moveProjectId = null },
    )

    if (showSchedule) {
        // This is remembered without keys, so the initial range comes from the first selected task
        // when the sheet opens and does not follow later selection changes.
        val data = remember {
            DateSelectionData().apply {
                mode = DateSelectionMode.DateRange
                title = "安排任务"
                clearButtonTitle = "取消安排"
                startDate = selectedTasks.firstOrNull()?.start?.let(LocalDate::parse)
                endDate = selectedTasks.firstOrNull()?.end?.let(LocalDate::parse)
            }
        }
        DateSelectionSheet(
            data,
            { selection ->
                if (!store.busy) {
                    mutate(selectedIds.toSet(), buildJsonObject {
                        put("type", "schedule")
                        // A missing start or end is sent as JSON null, so the action can also
                        // clear an existing range.
                        put("start", selection.startDate?.let { JsonPrimitive(it.seconds()) } ?: JsonNull)
                        put("end", selection.endDate?.let { JsonPrimitive(it.seconds()) } ?: JsonNull)
                    })
                }
                false
            },
            { showSchedule = false },
            accepted = dateAccepted,
            enabled = !store.busy,
        )
    }
}

/**
 * Builds and sends a "list_sorting" action. Only fields that differ from the current sorting are
 * included, so a change of mode alone sends "mode" but no "creation_direction".
 */
internal fun saveSorting(
    entity: LocalEntity,
    tasks: List<TaskItem>,
    sorting: TaskSorting,
    store: LocalDataStore,
    revision: Long,
    next: TaskSorting,
    seedOrder: Boolean,
) {
    // Seeding sends the unfinished tasks' ids in the order set by the current, not the next,
    // comparator; with seedOrder false, no ids are sent.
    val ordered = if (seedOrder) {
        tasks.filter { !it.finished }.sortedWith(sorting.comparator).map { it.id }.toSet()
    } else {
        emptySet()
    }
    store.mutateTasks(ordered, buildJsonObject {
        put("type", "list_sorting")
        put("list_id", entity.id)
        put("expected_revision", JsonPrimitive(revision))
        if (next.manual != sorting.manual) {
            put("mode", if (next.manual) "manual" else "automatic")
        }
        if (next.oldestFirst != sorting.oldestFirst) {
            put("creation_direction", if (next.oldestFirst) "oldestFirst" else "newestFirst")
        }
        // seed_order is always sent, even when the id set is empty.
        put("seed_order", seedOrder)
    })
}
