/*
 * Shows the dialog or sheet for one action on a task list (create, rename, schedule or delete) and
 * sends the chosen change to the store as a tracked write. PlanActionDialogs reads lists, period
 * plans and projects from the core snapshot. It checks input there first, then calls
 * submitOperation, which stores a fresh operation id in saveable state. A LaunchedEffect waits for
 * that id to show up in store.operationResults, consumes it, and then either finishes or, for
 * scheduling, marks the date sheet as accepted. DeletePlanDialog lays out the delete choices, and
 * its callbacks are supplied by PlanActionDialogs.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.CenterInputDialog
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.IPlanBottomSheet
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionMode
import com.calbevex.iplan.ui.components.date.DateSelectionSheet
import java.util.UUID

/**
 * onCreated receives the new list id and its project id, and is called only after a successful
 * create. onFinished is called when the action is done or dismissed.
 */
@Composable
fun PlanActionDialogs(
    action: String,
    listId: String?,
    planId: String?,
    projectId: String?,
    store: LocalDataStore,
    onFinished: () -> Unit,
    onCreated: (String, String) -> Unit = { _, _ -> }
) {
    val snapshot = LocalCoreSnapshot.current
    val list = snapshot.find(CoreKind.TaskList, listId)
    val period = snapshot.find(CoreKind.PeriodPlan, planId)
    // The saveable state is keyed on action and listId, so opening a different action or list
    // starts fresh. The project comes from the argument, or else from the list's project_id.
    var selectedProjectId by rememberSaveable(action, listId) {
        mutableStateOf(projectId ?: list?.text("project_id"))
    }
    var name by rememberSaveable(action, listId) {
        // Only rename starts with the list's current name; create starts empty.
        mutableStateOf(if (action == "rename") list?.text("name").orEmpty() else "")
    }
    var nameError by rememberSaveable(action, listId) { mutableStateOf<String?>(null) }
    var awaitingDate by rememberSaveable(action, listId) { mutableStateOf(false) }
    // Holds the id of the write this dialog started, or null when none is pending.
    var operationId by rememberSaveable(action, listId) { mutableStateOf<String?>(null) }
    val operationResults = store.operationResults
    // The effect tests containsKey instead of reading the value, because schedule and delete
    // writes record a null result. A null value still means the write completed.
    LaunchedEffect(operationResults, operationId) {
        val id = operationId
        if (id != null && store.operationResults.containsKey(id)) {
            val resultId = store.operationResults[id]
            // The result is consumed and operationId cleared first, so the same result is not
            // handled twice and submitOperation can start a new write.
            store.consumeOperation(id)
            operationId = null
            // Scheduling does not call onFinished here. It sets accepted on DateSelectionSheet,
            // and finishing then comes through the sheet's onDismissed.
            if (action == "schedule") {
                awaitingDate = true
            } else {
                val selectedProject = selectedProjectId
                if (action == "create" && resultId != null && selectedProject != null) {
                    onCreated(resultId, selectedProject)
                }
                onFinished()
            }
        }
    }
    // While a write runs, dismiss requests are ignored so the dialog stays until its result
    // arrives.
    val dismissUnlessBusy = {
        if (!store.busy) {
            onFinished()
        }
    }
    // For every action except create, a missing list means it was deleted. A notice is shown
    // instead of the action UI.
    if (action != "create" && list == null) {
        AlertDialog(onDismissRequest = onFinished, confirmButton = { TextButton(onFinished) { Text("知道了") } }, title = { Text("计划已删除") })
        return
    }
    // Create needs a project first. Tapping a row sets selectedProjectId, and the next
    // recomposition moves on to the name dialog.
    if (action == "create" && selectedProjectId == null) {
        IPlanBottomSheet(title = "选择计划本", onDismiss = dismissUnlessBusy) {
            if (snapshot.get(CoreKind.Project).isEmpty()) {
                Text("请先创建计划本")
            }
            LazyColumn {
                items(snapshot.get(CoreKind.Project), key = { it.id }) { project ->
                    SuperItemRow(
                        title = project.title,
                        type = SuperItemType.RightTextWithArrow(
                            onClick = { selectedProjectId = project.id }
                        )
                    )
                }
            }
        }
        return
    }
    when (action) {
        "create", "rename" -> {
            val title = if (action == "create") "新建计划" else "重命名"
            // Lines are trimmed, blank lines dropped, and the rest joined with single spaces. For
            // example, "  Trip \n\n Paris " becomes "Trip Paris".
            fun submit() {
                val normalized = name.lineSequence()
                    .map(String::trim)
                    .filter(String::isNotEmpty)
                    .joinToString(" ")
                val projectId = selectedProjectId
                // Checks run in order: empty name, deleted project, then a title already used by
                // another list in the same project. Excluding listId lets a rename keep its own
                // name.
                nameError = when {
                    normalized.isBlank() -> "名称不能为空"
                    snapshot.find(CoreKind.Project, projectId) == null -> "计划本已删除"
                    snapshot.related(CoreKind.TaskList, "project_id", projectId)
                        .any { it.id != listId && it.title == normalized } -> "名称已存在"
                    else -> null
                }
                if (nameError != null) {
                    return
                }
                // For create, a null listId is passed along with a random color; rename passes its
                // listId and a null color.
                submitOperation(store, { operationId }, { operationId = it }) { repository ->
                    repository.saveListName(
                        listId = if (action == "create") null else listId,
                        projectId = projectId ?: error("计划本已删除"),
                        name = normalized,
                        color = if (action == "create") randomPlanColor() else null
                    )
                }
            }
            CenterInputDialog(
                title = title,
                value = name,
                placeholder = "输入计划名称",
                message = nameError,
                busy = store.busy,
                onValueChange = { value ->
                    name = value
                    val normalized = value.lineSequence()
                        .map(String::trim)
                        .filter(String::isNotEmpty)
                        .joinToString(" ")
                    // Only duplicate names are flagged while typing; the rest is checked on submit.
                    nameError = if (
                        normalized.isNotEmpty() &&
                        snapshot.related(CoreKind.TaskList, "project_id", selectedProjectId)
                            .any { it.id != listId && it.title == normalized }
                    ) "名称已存在" else null
                },
                onConfirm = ::submit,
                onDismiss = dismissUnlessBusy
            )
        }
        "schedule" -> {
            // remember has no keys, so the initial range is read from the period only once. end_at
            // is treated as exclusive, so a stored range from day 10 to day 13 shows as days 10 to
            // 12.
            val dateState = remember {
                DateSelectionData().apply {
                    title = "调整计划"
                    mode = DateSelectionMode.DateRange
                    showsClearButton = false
                    startDate = period?.number("start_at")?.localDate()
                    endDate = period?.number("end_at")?.localDate()?.minusDays(1)
                }
            }
            DateSelectionSheet(data = dateState, onConfirmed = { selection ->
                val startDate = selection.startDate
                if (!store.busy && startDate != null) {
                    // The list is looked up again in store.snapshot inside the write, so a list
                    // deleted after the sheet opened fails the write with an error. A missing end
                    // date makes the plan a single day.
                    submitOperation(store, { operationId }, { operationId = it }) { repository ->
                        repository.schedulePlan(
                            listId = store.snapshot.find(CoreKind.TaskList, listId)?.id ?: error("计划已删除"),
                            planId = planId,
                            start = startDate,
                            endInclusive = selection.endDate ?: startDate
                        )
                        null
                    }
                }
                false
            }, onDismissed = onFinished, accepted = awaitingDate, enabled = !store.busy)
        }
        "delete" -> DeletePlanDialog(
            onDeleteSchedule = planId?.let {
                {
                    submitOperation(store, { operationId }, { operationId = it }) { repository ->
                        repository.delete(CoreKind.PeriodPlan, planId)
                        null
                    }
                }
            },
            onDeletePlan = {
                submitOperation(store, { operationId }, { operationId = it }) { repository ->
                    if (planId != null) repository.deletePlanAndTasks(planId)
                    else repository.delete(CoreKind.TaskList, listId ?: error("计划已删除"))
                    null
                }
            },
            onDismiss = dismissUnlessBusy,
            enabled = !store.busy && !store.accountBusy
        )
    }
}

/**
 * Actions always appear in this order: the destructive delete first, then the optional
 * schedule-only delete, then cancel. Cancel and outside dismissal both call onDismiss.
 */
@Composable
fun DeletePlanDialog(
    onDeleteSchedule: (() -> Unit)?,
    onDeletePlan: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean = true
) {
    CenterActionDialog(
        actions = buildList {
            add(
                CenterDialogAction(
                    text = "删除计划及任务",
                    subtitle = "删除这个计划及所有任务，此操作不可恢复。",
                    destructive = true,
                    onClick = onDeletePlan
                )
            )
            onDeleteSchedule?.let {
                add(
                    CenterDialogAction(
                        text = "仅删除安排",
                        subtitle = "任务将会保留，后续可重新安排。",
                        onClick = it
                    )
                )
            }
            add(CenterDialogAction(text = "取消", onClick = onDismiss))
        },
        onDismiss = onDismiss,
        enabled = enabled
    )
}

// Starts a tracked write unless the store is busy or the current one already has a result.
private fun submitOperation(
    store: LocalDataStore,
    operationId: () -> String?,
    setOperationId: (String?) -> Unit,
    write: suspend (CoreRepository) -> String?
) {
    // A write is skipped when the store is busy, or when the current id already has a result that
    // the effect has not consumed yet. This stops duplicate submits.
    if (store.busy || operationId()?.let(store.operationResults::containsKey) == true) {
        return
    }
    // A new random id is made for each write. It is stored before writeTracked runs, so the effect
    // is already watching that key when the result arrives.
    val id = UUID.randomUUID().toString()
    setOperationId(id)
    store.writeTracked(id, write)
}
