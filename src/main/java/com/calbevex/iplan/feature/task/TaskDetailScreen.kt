/*
 * Renders the form that creates or edits one task. It keeps a draft TaskItem in saveable state and
 * compares it with a baseline copy to decide whether leaving needs a save prompt. The draft
 * changes in three ways: inline controls copy it, picker results arrive through result and are
 * acknowledged with consumeResult, and a bottom sheet lists the plans of the draft's planner.
 * applyDraft is the single save path: it checks the draft in a fixed order, shows the first
 * failure as an alert, and only then hands the draft to store.saveTask. Effects keyed on the
 * snapshot revision keep the draft's planner, plan and open sheet in line with store data that
 * changes underneath the form.
 */
package com.calbevex.iplan.feature.task

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PickerKind
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.todo.TodoListMetrics
import com.calbevex.iplan.sharedui.TaskItemCheckbox
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.BottomSheetHeight
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.IPlanBottomSheet
import com.calbevex.iplan.ui.components.IPlanCard
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemTabs
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import com.calbevex.iplan.ui.components.rememberDismissInput
import com.calbevex.iplan.ui.components.date.DateSelection
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionMode
import com.calbevex.iplan.ui.components.date.DateSelectionSheet
import com.calbevex.iplan.ui.theme.IPlanColors

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import kotlinx.serialization.json.Json

/**
 * Keeps a MutableState<TaskItem> across recreation by storing the task as a JSON string with its
 * kotlinx.serialization serializer. Restoring decodes the string and wraps the task in a fresh
 * MutableState.
 */
private val taskSaver: Saver<MutableState<TaskItem>, String> = Saver(
    save = { Json.encodeToString(TaskItem.serializer(), it.value) },
    restore = { mutableStateOf(Json.decodeFromString(TaskItem.serializer(), it)) }
)

/**
 * A null taskId means a new task. presetDate, presetEndDate and presetListId only seed a new
 * draft, and result carries the value coming back from a picker that actions.choose or
 * actions.editRemark opened.
 */
@Composable
fun TaskDetailScreen(
    taskId: String?,
    presetDate: String?,
    store: LocalDataStore,
    actions: ScreenActions,
    result: PickerResult?,
    consumeResult: () -> Unit,
    presetListId: String? = null,
    presetEndDate: String? = null
) {
    // A non-null taskId that matches no stored task renders only an empty titled scaffold with a
    // back action. It returns before any state is created, so the rest of the function can treat
    // existing as the edited task whenever taskId is set.
    val existing = store.tasks.firstOrNull { it.id == taskId }
    if (taskId != null && existing == null) {
        PageScaffold("任务详情", actions.back) { }
        return
    }
    // For a new task, the planner comes from the preset plan's project_id, else from the only
    // planner allowed by selectedPlannerIds, where a null selection allows every planner.
    // singleOrNull yields null when zero or several planners qualify, so with two visible planners
    // the draft starts without one. Without a preset plan, that planner's inbox is used.
    val source = remember(taskId, presetDate) {
        existing ?: run {
            var seedList = store.snapshot.find(CoreKind.TaskList, presetListId)
            val seedProject = store.snapshot.find(CoreKind.Project, seedList?.text("project_id"))
                ?: store.snapshot.get(CoreKind.Project)
                    .filter { planner ->
                        val selected = store.selectedPlannerIds
                        selected == null || planner.id in selected
                    }
                    .singleOrNull()
            if (seedList == null) {
                seedList = store.snapshot.related(CoreKind.TaskList, "project_id", seedProject?.id)
                    .firstOrNull { it.flag("is_inbox") }
            }
            TaskItem(
                start = presetDate,
                end = presetEndDate,
                projectId = seedProject?.id,
                listId = seedList?.id,
                planner = seedProject?.title ?: "",
                list = seedList?.title ?: ""
            )
        }
    }
    // state is the edited draft and baseline is what it is compared against. Both go
    // through taskSaver as JSON, so they survive recreation under the same keys.
    var state by rememberSaveable(taskId, presetDate, saver = taskSaver) { mutableStateOf(source) }
    // A new task starts with focusRequestId equal to the draft's own id, which the title row
    // matches to request focus once. Editing an existing task starts with no request. The same
    // field later points at a newly added subtask.
    var focusRequestId by rememberSaveable(taskId, presetDate, presetListId) { mutableStateOf(if (taskId == null) state.id else null) }
    val baseline = rememberSaveable(taskId, presetDate, saver = taskSaver) { mutableStateOf(source) }
    var showDiscardSheet by rememberSaveable { mutableStateOf(false) }
    var showDeleteDialog by rememberSaveable { mutableStateOf(false) }
    // Any non-null value shows the alert at the end of the function, and dismissing it resets the
    // value to null.
    var draftError by rememberSaveable { mutableStateOf<String?>(null) }
    // Non-null while a planner must be picked before saving; holds the "continue adding" flag.
    var plannerPrompt by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var showDatePicker by rememberSaveable(taskId, presetDate) { mutableStateOf(false) }
    val plannerSheetState = rememberBottomSheetContainerState()
    // Holds the planner whose plans the selection sheet lists. It is set when the sheet opens and
    // cleared by onDismissed. It uses plain remember rather than rememberSaveable, so it returns
    // to null after recreation.
    var plannerSheetProjectId by remember { mutableStateOf<String?>(null) }

    // Moves the end date along with the start date so the span stays the same.
    fun setStart(start: String?) {
        val end = state.end
        val oldStart = state.start
        // If the start moves from the 10th to the 13th of a month, the difference is 3 days and an
        // end on the 12th becomes the 15th. Clearing the start, or a draft that lacks an old start
        // or an end, leaves the end null.
        val shiftedEnd = if (start == null || end == null || oldStart == null) {
            null
        } else {
            LocalDate.parse(end).plusDays(
                ChronoUnit.DAYS.between(LocalDate.parse(oldStart), LocalDate.parse(start))
            ).toString()
        }
        state = state.copy(start = start, end = shiftedEnd)
    }

    // The planner check runs first, so a missing planner opens the planner prompt and remembers
    // continueAdding there instead of reporting a missing plan. The check is skipped when no
    // planners exist, and the missing-plan error follows instead. Each failure sets one message
    // and returns, so only the first problem is shown.
    fun applyDraft(continueAdding: Boolean = false) {
        if (state.projectId == null && store.snapshot.get(CoreKind.Project).isNotEmpty()) {
            plannerPrompt = continueAdding
            return
        }
        if (state.listId == null) {
            draftError = "请先创建计划本并选择任务归属。"
            return
        }
        if (state.title.isBlank()) {
            draftError = "先写下任务名称。"
            return
        }
        // Dates are ISO yyyy-MM-dd strings, so comparing them as strings orders them by date. An
        // end date with no start date is also rejected.
        if (state.end != null && (state.start == null || state.end!! < state.start!!)) {
            draftError = "结束日期不能早于开始日期。"
            return
        }
        // finishedAt is parsed as a LocalDateTime and compared with the device's current local
        // time.
        if (state.finishedAt != null && LocalDateTime.parse(state.finishedAt!!).isAfter(LocalDateTime.now())) {
            draftError = "完成时间不能晚于现在。"
            return
        }

        // The second argument tells saveTask whether the draft is a new task. In the lambda,
        // continue-adding replaces the draft with a fresh TaskItem that keeps only the start date,
        // planner and plan, so the other fields take TaskItem's defaults. Otherwise the screen is
        // left.
        store.saveTask(state, taskId == null) {
            if (continueAdding) {
                state = TaskItem(
                    start = state.start,
                    projectId = state.projectId,
                    listId = state.listId,
                    planner = state.planner,
                    list = state.list
                )
                // The new draft becomes the baseline, so it does not count as unsaved. Setting
                // focusRequestId to its id moves focus back to the title row.
                baseline.value = state
                focusRequestId = state.id
            } else {
                actions.back()
            }
        }
    }

    val snapshotData = store.snapshot
    // Recomputed when the snapshot or the sheet's planner changes. It keeps that planner's plans
    // minus inbox and archived ones, sorted by sort_order descending with a missing value treated
    // as 0.0, then by title, then by id, so entries that tie still keep a fixed order.
    val planOptions = remember(snapshotData, plannerSheetProjectId) {
        val groupedTasks = snapshotData.tasks.groupBy { it.listId }
        val lists = snapshotData.related(CoreKind.TaskList, "project_id", plannerSheetProjectId)
            .filter { !it.flag("is_inbox") && !it.flag("is_archived") }
            .sortedWith(
                compareByDescending<LocalEntity> { it.number("sort_order") ?: 0.0 }
                    .thenBy { it.title }
                    .thenBy { it.id }
            )
        lists.map { list ->
            val all = groupedTasks[list.id].orEmpty()
            // A plan with 5 tasks of which 2 are finished yields 3 open and 2 completed.
            val completedCount = all.count { it.finished }
            PlanSelectionOption(list.id, list.title, all.size - completedCount, completedCount)
        }
    }
    // The sheet receives its content once, when show is called from the plan tabs. Going through
    // rememberUpdatedState and planSheetContentRef.value lets the open sheet render the latest
    // planOptions and state.listId on each recomposition, not the values from when it opened.
    val planSheetContentRef = rememberUpdatedState<@Composable (Boolean) -> Unit> { interactionEnabled ->
        PlanSelectionContentView(
            options = planOptions,
            enabled = interactionEnabled,
            selectedId = state.listId,
            onSelected = { listId ->
                if (plannerSheetState.visible && !store.busy && !store.accountBusy) {
                    // The choice is checked again against the newest snapshot, because the options
                    // may lag one recomposition behind. The planner must still exist and still be
                    // the draft's, and the plan must still exist, belong to it and be neither
                    // inbox nor archived. Otherwise the draft is left as it is and the user is
                    // asked to choose again.
                    val latest = store.snapshot
                    val selected = latest.find(CoreKind.TaskList, listId)
                    val project = latest.find(CoreKind.Project, plannerSheetProjectId)
                    if (
                        project != null &&
                        state.projectId == project.id &&
                        selected != null &&
                        selected.text("project_id") == project.id &&
                        !selected.flag("is_inbox") &&
                        !selected.flag("is_archived")
                    ) {
                        state = state.copy(
                            projectId = project.id,
                            listId = selected.id,
                            planner = project.title,
                            list = selected.title
                        )
                        plannerSheetState.dismiss()
                    } else {
                        draftError = "计划已变化，请重新选择。"
                    }
                }
            }
        )
    }
    // Closes the open plan sheet when the draft's planner no longer matches the one the sheet
    // lists, or when that planner is gone from a new snapshot revision. This keeps the sheet from
    // offering plans of a planner the draft no longer has.
    LaunchedEffect(state.projectId, snapshotData.revision) {
        if (
            plannerSheetState.visible &&
            (
                state.projectId != plannerSheetProjectId ||
                    snapshotData.find(CoreKind.Project, plannerSheetProjectId) == null
            )
        ) {
            plannerSheetState.dismiss()
        }
    }
    val dismissInput = rememberDismissInput()

    // Compares the draft with the baseline through TaskItem's equals. Every edit path above
    // assigns a new copy to state.
    val hasChanges = state != baseline.value
    // Back requests are ignored while the store is busy. With changes, the save or discard dialog
    // opens; otherwise the screen is left. BackHandler sends system back through this same path as
    // the top bar arrow.
    val requestBack = {
        if (!store.busy) {
            if (hasChanges) {
                showDiscardSheet = true
            } else {
                actions.back()
            }
        }
    }
    BackHandler { requestBack() }
    // While the draft has no plan, each new snapshot revision tries again to assign one: the
    // draft's planner, else the only visible planner, with that planner's inbox. Draft and
    // baseline get the same fields, so an automatic assignment does not count as an unsaved
    // change. If no inbox is found, nothing changes until the next revision.
    LaunchedEffect(store.snapshot.revision) {
        if (state.listId == null) {
            val project = store.snapshot.find(CoreKind.Project, state.projectId)
                ?: store.snapshot.get(CoreKind.Project)
                    .filter { planner ->
                        val selected = store.selectedPlannerIds
                        selected == null || planner.id in selected
                    }
                    .singleOrNull()
            val firstList = store.snapshot.related(CoreKind.TaskList, "project_id", project?.id).firstOrNull { it.flag("is_inbox") }
            if (firstList != null) {
                state = state.copy(projectId = project?.id, listId = firstList.id, list = firstList.title, planner = project?.title.orEmpty())
                baseline.value = baseline.value.copy(projectId = project?.id, listId = firstList.id, list = firstList.title, planner = project?.title.orEmpty())
            }
        }
    }
    // Results are matched by requestId, the same ids passed to actions.choose further down.
    LaunchedEffect(result) {
        result?.let { picked ->
            when (picked.requestId) {
                "start" -> setStart(picked.value)
                "end" -> if (state.start != null && picked.value >= state.start!!) {
                    state = state.copy(end = picked.value)
                } else {
                    draftError = "结束日期不能早于开始日期。"
                }

                "finished" -> if (LocalDateTime.parse(picked.value).isAfter(LocalDateTime.now())) {
                    draftError = "完成时间不能晚于现在。"
                } else {
                    state = state.copy(finishedAt = picked.value)
                }

                "list" -> store.snapshot.find(CoreKind.TaskList, picked.value)?.let { list ->
                    val project = store.snapshot.find(CoreKind.Project, list.text("project_id"))
                    state = state.copy(projectId = project?.id, listId = list.id, planner = project?.title.orEmpty(), list = list.title)
                }

                "planner" -> {
                    val project = store.snapshot.find(CoreKind.Project, picked.value)
                    val firstList = store.snapshot.related(CoreKind.TaskList, "project_id", project?.id)
                        .firstOrNull { it.flag("is_inbox") }
                    state = state.copy(
                        projectId = project?.id,
                        planner = project?.title.orEmpty(),
                        listId = firstList?.id,
                        list = firstList?.title.orEmpty()
                    )
                }

                "remark" -> state = state.copy(remark = picked.value)
            }
            // Called for every non-null result, including rejected values and unrecognized request
            // ids.
            consumeResult()
        }
    }
    PaperBackground(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().pageWindowInsets(), Arrangement.Top, Alignment.Start) {
            CommonTopBar(
                title = if (taskId == null) "新建任务" else "编辑任务",
                onBack = requestBack,
                actions = buildList {
                    // Only a new task gets the save-and-continue action. Both buttons are disabled
                    // while the store is busy.
                    if (taskId == null) {
                        add(
                            ButtonAction(
                                title = "保存并继续添加",
                                icon = AppIcon.Add,
                                enabled = !store.busy,
                                onClick = { applyDraft(continueAdding = true) }
                            )
                        )
                    }
                    add(
                        ButtonAction(
                            title = "保存任务",
                            icon = AppIcon.Check,
                            enabled = !store.busy,
                            onClick = { applyDraft() }
                        )
                    )
                }
            )
            // weight(1f) gives the scrolling form all the height under the top bar, and imePadding
            // keeps its content above the on-screen keyboard.
            Column(
                Modifier.weight(1f).imePadding().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 12.dp, bottom = 32.dp),
                Arrangement.spacedBy(DetailMetrics.gap),
                Alignment.Start
            ) {
                val checkboxArtwork = rememberTaskCheckboxArtwork()
                // The checkbox tint follows the draft's priority and is shared by the title and
                // subtask checkboxes.
                val checkboxTint = state.priority.executionCheckboxTint
                // With no planners at all, a row that opens the planner editor comes first, since
                // no plan can be chosen without a planner.
                if (store.snapshot.get(CoreKind.Project).isEmpty()) {
                    SuperItemGroup {
                        SuperItemRow(
                            title = "先创建计划本",
                            type = SuperItemType.RightTextWithArrow {
                                actions.openPage(PageId.PlannerEditor)
                            }
                        )
                    }
                }
                IPlanCard(Modifier.fillMaxWidth()) {
                    // Keying on the draft id discards whatever the row remembers when
                    // save-and-continue swaps in a new draft. The focus key is passed only while
                    // the request targets this row, and the row's callback then clears it so focus
                    // is requested once. Checking the box stamps finishedAt with the current local
                    // time, and unchecking clears it.
                    key(state.id) {
                        TaskTextInputRow(
                            value = state.title,
                            placeholder = "想做些什么？",
                            onValueChange = { state = state.copy(title = it) },
                            fontSize = DetailMetrics.titleSize,
                            checked = state.finished,
                            textColor = TodoListMetrics.textMain,
                            fontWeight = FontWeight.Bold,
                            focusRequestKey = focusRequestId?.takeIf { it == state.id },
                            onFocusRequested = { if (focusRequestId == state.id) focusRequestId = null },
                            leading = {
                                TaskItemCheckbox(
                                    checked = state.finished,
                                    artwork = checkboxArtwork,
                                    tint = checkboxTint,
                                    onCheckedChange = { completed ->
                                        state = state.copy(
                                            finished = completed,
                                            finishedAt = if (completed) LocalDateTime.now().toString() else null
                                        )
                                    }
                                )
                            }
                        )
                    }
                }
                IPlanCard(Modifier.fillMaxWidth()) {
                    // Subtasks are keyed and changed by id: editing, checking or removing one maps
                    // or filters the list by that id, so the other subtasks keep their values and
                    // order.
                    state.subtasks.forEach { subtask ->
                        key(subtask.id) {
                            val localSubtaskId = subtask.id
                            TaskTextInputRow(
                                value = subtask.title,
                                placeholder = "子任务",
                                onValueChange = { value -> state = state.copy(subtasks = state.subtasks.map { item -> if (item.id == subtask.id) item.copy(title = value) else item }) },
                                fontSize = DetailMetrics.subtaskSize,
                                checked = subtask.finished,
                                textColor = TodoListMetrics.text80,
                                focusRequestKey = focusRequestId?.takeIf { it == localSubtaskId },
                                onFocusRequested = { if (focusRequestId == localSubtaskId) focusRequestId = null },
                                leading = {
                                    TaskItemCheckbox(
                                        checked = subtask.finished,
                                        artwork = checkboxArtwork,
                                        tint = checkboxTint,
                                        onCheckedChange = { checked ->
                                            state = state.copy(subtasks = state.subtasks.map { item -> if (item.id == subtask.id) item.copy(finished = checked) else item })
                                        }
                                    )
                                },
                                trailing = {
                                    IconButton(
                                        onClick = {
                                            state = state.copy(subtasks = state.subtasks.filter { item -> item.id != subtask.id })
                                        }
                                    ) { Text("×") }
                                }
                            )
                            ItemDivider()
                        }
                    }
                    // Appends an empty TaskSubtaskItem and points focusRequestId at it, so the new
                    // row asks for focus once it is composed.
                    TextButton(
                        onClick = {
                            val subtask = TaskSubtaskItem()
                            state = state.copy(subtasks = state.subtasks + subtask)
                            focusRequestId = subtask.id
                        },
                        Modifier.fillMaxWidth().height(IPlanDimensions.rowHeight),
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("添加子任务") }
                }
                IPlanCard {
                    // Priority labels depend on the draft's planner and on whether cloud
                    // membership is active. The selected tab is the enum ordinal, and onSelect
                    // maps the index back through TaskPriority.entries, so the labels must stay in
                    // entries order.
                    val priorityNames = TaskPriority.entries.map { priority ->
                        priority.displayName(
                            store.snapshot.find(CoreKind.Project, state.projectId),
                            store.cloudState.membership?.active == true
                        )
                    }
                    SuperItemTabs(
                        title = "优先级",
                        items = priorityNames,
                        selectedIndex = state.priority.ordinal,
                        onSelect = { index -> state = state.copy(priority = TaskPriority.entries[index]) }
                    )
                }
                IPlanCard {
                    val today = LocalDate.now().toString()
                    val tomorrow = LocalDate.now().plusDays(1).toString()
                    // The tabs are none, today, tomorrow and other. Any end date selects other,
                    // since a range is not a single day. A start equal to today with no end gives
                    // 1; with an end it gives 3, and that tab then shows the start as a short
                    // date. today and tomorrow are recomputed from the device date on each
                    // composition.
                    val startIndex = when {
                        state.end != null -> 3
                        state.start == null -> 0
                        state.start == today -> 1
                        state.start == tomorrow -> 2
                        else -> 3
                    }
                    SuperItemTabs(
                        title = "计划日期",
                        items = listOf(
                            "无",
                            "今天",
                            "明天",
                            if (state.start != null && startIndex == 3) shortDate(state.start!!) else "其他"
                        ),
                        selectedIndex = startIndex,
                        onSelect = { index ->
                            when (index) {
                                // The fixed choices go through setStart, so an existing end date
                                // keeps its distance from the start.
                                0 -> setStart(null)
                                1 -> setStart(today)
                                2 -> setStart(tomorrow)
                                else -> {
                                    // Other calls dismissInput and then opens the date range sheet
                                    // composed at the bottom of this function, not a picker page.
                                    dismissInput()
                                    showDatePicker = true
                                }
                            }
                        }
                    )
                    ItemDivider()
                    val end = if (state.end == null) "选择" else shortDate(state.end!!)
                    // Disabled until a start exists. The second tab opens the date picker with
                    // request id "end", preset to the current end, else to the start.
                    SuperItemTabs(
                        title = "结束日期",
                        items = listOf("无", end),
                        selectedIndex = if (state.end == null) 0 else 1,
                        onSelect = { index ->
                            if (index == 0) {
                                state = state.copy(end = null)
                            } else {
                                actions.choose(PickerKind.Date, "end", state.end ?: state.start ?: "")
                            }
                        },
                        enabled = state.start != null
                    )
                }
                // Shown only for finished tasks. The time is formatted as yyyy/M/d HH:mm, and the
                // picker returns a "finished" result.
                if (state.finished) {
                    IPlanCard {
                        val finishedText = state.finishedAt?.let {
                            LocalDateTime.parse(it).format(DateTimeFormatter.ofPattern("yyyy/M/d HH:mm"))
                        } ?: "未设置"
                        TaskSettingRow("完成时间", finishedText) { actions.choose(PickerKind.FinishedAt, "finished", state.finishedAt.orEmpty()) }
                    }
                }
                IPlanCard {
                    val plannerText = state.planner.ifBlank { "选择计划本" }
                    // Only a new task can change its planner here. An edited task passes no
                    // handler, so TaskSettingRow adds no click.
                    val onPlannerClick: (() -> Unit)? = if (taskId == null) {
                        { actions.choose(PickerKind.Planner, "planner", state.projectId.orEmpty()) }
                    } else {
                        null
                    }
                    TaskSettingRow("计划本", plannerText, onPlannerClick)
                    ItemDivider()
                    // A draft with no plan, or with an inbox plan, shows two tabs: inbox and
                    // assign. Otherwise it shows three: inbox, the current plan's title and other.
                    val inInbox = state.listId == null ||
                        store.snapshot.find(CoreKind.TaskList, state.listId)?.flag("is_inbox") == true
                    SuperItemTabs(
                        title = "归属",
                        items = if (inInbox) listOf("收集箱", "分配计划") else listOf("收集箱", state.list, "其他计划"),
                        selectedIndex = if (inInbox) 0 else 1,
                        onSelect = { index ->
                            if (index == 0) {
                                val inbox = store.snapshot.related(CoreKind.TaskList, "project_id", state.projectId)
                                    .firstOrNull { it.flag("is_inbox") }
                                if (inbox != null) {
                                    state = state.copy(listId = inbox.id, list = inbox.title)
                                }
                            } else if (inInbox || index == 2) {
                                dismissInput()
                                plannerSheetProjectId = state.projectId
                                plannerSheetState.show("选择计划", BottomSheetHeight.Fixed(PlanSelectionSheetHeight)) {
                                    planSheetContentRef.value(it)
                                }
                            }
                        },
                        enabled = state.projectId != null
                    )
                }
                IPlanCard {
                    // The remark is edited on a separate page, and its text comes back as the
                    // "remark" result.
                    TaskSettingRow("备注", state.remark.ifBlank { "添加备注" }) { actions.editRemark(PageId.TaskRemark, null, state.remark) }
                }
                // Delete is offered only when an existing task is being edited.
                if (taskId != null) {
                    TextButton(
                        onClick = { showDeleteDialog = true },
                        Modifier.align(Alignment.CenterHorizontally)
                    ) { Text("删除任务") }
                }
            }
        }
    }
    // The sheet host blocks interaction while the store or account is busy. onDismissed clears the
    // sheet's planner.
    BottomSheetContainerView(
        plannerSheetState,
        enabled = !store.busy && !store.accountBusy,
        background = LocalAppPreferences.current.paperColor.color,
        onDismissed = { plannerSheetProjectId = null }
    )
    // The prompt lists every planner. Picking one assigns it with its inbox, reads the continue
    // flag before clearing the prompt, then runs applyDraft again, where the planner check now
    // passes. A planner without an inbox leaves the plan empty and leads to the missing-plan
    // error.
    if (plannerPrompt != null) {
        IPlanBottomSheet("选择计划本", { plannerPrompt = null }) {
            for (project in store.snapshot.get(CoreKind.Project)) {
                SuperItemRow(
                    title = project.title,
                    type = SuperItemType.RightTextWithArrow {
                        val inbox = store.snapshot.related(CoreKind.TaskList, "project_id", project.id)
                            .firstOrNull { it.flag("is_inbox") }
                        state = state.copy(
                            projectId = project.id,
                            listId = inbox?.id,
                            planner = project.title,
                            list = inbox?.title ?: ""
                        )
                        val continueAdding = plannerPrompt == true
                        plannerPrompt = null
                        applyDraft(continueAdding)
                    }
                )
            }
        }
    }
    if (showDatePicker) {
        // The range data is remembered only while the sheet is in composition, so each opening
        // starts from the draft's current dates. The selection writes start and end directly
        // instead of going through setStart, and the callback returns true.
        val data = remember {
            DateSelectionData().apply {
                mode = DateSelectionMode.DateRange
                title = "计划日期"
                startDate = state.start?.let { LocalDate.parse(it) }
                endDate = state.end?.let { LocalDate.parse(it) }
            }
        }
        DateSelectionSheet(
            data,
            { selection: DateSelection ->
                state = state.copy(
                    start = selection.startDate?.toString(),
                    end = selection.endDate?.toString()
                )
                true
            },
            { showDatePicker = false }
        )
    }
    // Save closes the dialog first. If a check then fails, the alert appears and the screen stays
    // open with the draft intact.
    if (showDiscardSheet) {
        val dismissDiscard = { showDiscardSheet = false }
        CenterActionDialog(
            title = "是否需要保存修改？",
            actions = listOf(
                CenterDialogAction("保存") {
                    dismissDiscard()
                    applyDraft()
                },
                CenterDialogAction("放弃修改", destructive = true) {
                    dismissDiscard()
                    actions.back()
                },
                CenterDialogAction("取消", onClick = dismissDiscard)
            ),
            onDismiss = dismissDiscard
        )
    }
    // Deletes by the draft's id and passes actions.back to deleteTask. The third argument is false
    // while the store or account is busy.
    if (showDeleteDialog) {
        DeleteTaskDialog(
            {
                showDeleteDialog = false
                store.deleteTask(state.id, actions.back)
            },
            { showDeleteDialog = false },
            !store.busy && !store.accountBusy
        )
    }
    // Confirming and dismissing from outside both clear the message and close the alert.
    draftError?.let { message ->
        AlertDialog(
            onDismissRequest = { draftError = null },
            confirmButton = {
                TextButton(onClick = { draftError = null }) { Text("知道了") }
            },
            title = { Text("提示") },
            text = { Text(message) }
        )
    }
}

/**
 * Parses an ISO date and writes its month and day without leading zeros, each followed by its unit
 * character: month 3, day 5 gives 3月5日. A string that is not an ISO date makes LocalDate.parse
 * throw DateTimeParseException.
 */
private fun shortDate(value: String): String {
    val date = LocalDate.parse(value)
    return "${date.monthValue}月${date.dayOfMonth}日"
}

/**
 * Draws a label and value row that is clickable only when onClick is given. The value fills the
 * remaining width, aligned to the end and cut to one line with an ellipsis. The arrow icon is
 * drawn in both cases.
 */
@Composable
private fun TaskSettingRow(title: String, value: String, onClick: (() -> Unit)? = null) {
    val rowClickable = if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)
    Row(
        Modifier.fillMaxWidth().height(IPlanDimensions.rowHeight)
            .then(rowClickable)
            .padding(horizontal = DetailMetrics.inset),
        Arrangement.spacedBy(8.dp),
        Alignment.CenterVertically
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Text(
            value,
            Modifier.weight(1f),
            color = IPlanColors.secondary,
            fontSize = 15.sp,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        IPlanIcon(AppIcon.Arrow, null, Modifier.size(14.dp), IPlanColors.secondary)
    }
}
