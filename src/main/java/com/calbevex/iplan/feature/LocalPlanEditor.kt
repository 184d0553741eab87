/*
 * Shows a form for creating a period plan, or editing one from the local core snapshot, with a
 * name, a planner choice for new plans, and start and end dates. The fields are seeded once per id
 * and compared against that starting set to decide whether leaving needs confirmation. Saving
 * checks the input and then writes through the store, which navigates back on success. Input
 * errors show in an inline dialog, and deleting offers two write paths.
 */
package com.calbevex.iplan.feature

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.PeriodPlanData
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.data.seconds
import com.calbevex.iplan.feature.todo.DeletePlanDialog
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.IPlanTextField
import com.calbevex.iplan.ui.components.SectionTitle
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType

import java.time.LocalDate

import kotlinx.serialization.json.Json

@Composable
internal fun LocalPlanEditor(id: String?, actions: ScreenActions) {
    val store = LocalDataStoreOwner.current
    val snapshot = LocalCoreSnapshot.current
    val existing = snapshot.find(CoreKind.PeriodPlan, id)
    val linkedList = snapshot.find(CoreKind.TaskList, existing?.text("task_list_id"))

    // The name comes from the linked task list, not from the plan record itself.
    var name by rememberSaveable(id) { mutableStateOf(linkedList?.title ?: "") }
    var projectId by rememberSaveable(id) { mutableStateOf(existing?.text("project_id") ?: snapshot.get(CoreKind.Project).firstOrNull()?.id ?: "") }
    var start by rememberSaveable(id) { mutableStateOf(existing?.number("start_at")?.localDate()?.toString() ?: LocalDate.now().toString()) }
    // The stored end is exclusive and the field shows the last included day, so a stored end on
    // day 8 displays as day 7. A new plan defaults to today through today plus six days, which is
    // seven days inclusive.
    var end by rememberSaveable(id) { mutableStateOf(existing?.number("end_at")?.localDate()?.minusDays(1)?.toString() ?: LocalDate.now().plusDays(6).toString()) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // These are the starting values for this id. rememberSaveable keeps them across recreation, so
    // edits are still detected afterwards.
    val originalFields = rememberSaveable(id) { listOf(name, projectId, start, end) }
    val requestLeave = {
        if (!store.busy) {
            val changed = listOf(name, projectId, start, end) != originalFields
            if (changed) confirmLeave = true else actions.back()
        }
    }
    BackHandler { requestLeave() }
    // This early return comes after the BackHandler, so back still goes through requestLeave. The
    // fields are unchanged here, so that leads straight to actions.back.
    if (id != null && existing == null) {
        PageScaffold("计划", actions.back) { Text("未找到本机计划。") }
        return
    }
    // A failed require or LocalDate.parse throws, and the exception message is shown through the
    // error dialog instead of writing.
    val commit = {
        try {
            require(name.isNotBlank()) { "请填写计划名称" }
            require(projectId.isNotBlank()) { "请选择计划本" }
            val startDate = LocalDate.parse(start)
            val endDate = LocalDate.parse(end)
            require(!endDate.isBefore(startDate)) { "结束日期不能早于开始日期" }
            store.write(onSuccess = actions.back) { repository ->
                if (existing == null) repository.createPlan(projectId, name.trim(), startDate, endDate)
                else {
                    val definition = Json.decodeFromJsonElement(PeriodPlanData.serializer(), existing.data)
                    // If the start day is unchanged, the original stored number is kept as is.
                    // Only a changed day is converted with seconds().
                    val nextStart = if (startDate == existing.number("start_at")?.localDate()) existing.number("start_at") else startDate.seconds()
                    // The inclusive end typed by the user gets one day added to form the exclusive
                    // stored end. The original value is reused when it would map to the same day.
                    val nextEnd = if (endDate == existing.number("end_at")?.localDate()?.minusDays(1)) existing.number("end_at") else endDate.plusDays(1).seconds()
                    repository.savePlan(definition.copy(start_at = nextStart, end_at = nextEnd), name.trim())
                }
            }
        } catch (exception: Exception) { error = exception.message }
    }
    PageScaffold(
        title = "计划编辑",
        onBack = requestLeave,
        actions = listOf(ButtonAction("保存计划", AppIcon.Check, enabled = !store.busy, onClick = commit)),
        avoidIme = true
    ) {
        IPlanTextField(name, { name = it }, "计划名称")
        // The planner can only be picked while creating. Editing keeps the plan's existing
        // project_id.
        if (existing == null) {
            SectionTitle("计划本")
            snapshot.get(CoreKind.Project).forEach { project ->
                SuperItemGroup {
                    SuperItemRow(project.title, SuperItemType.RightTextWithArrow(if (project.id == projectId) "已选择" else null) { projectId = project.id })
                }
            }
            // When there are no planners to choose from, this button links to the planner editor
            // instead.
            if (snapshot.get(CoreKind.Project).isEmpty()) TextButton({ actions.openPage(PageId.PlannerEditor) }) { Text("创建计划本") }
        }
        IPlanTextField(start, { start = it }, "开始日期（YYYY-MM-DD）")
        IPlanTextField(end, { end = it }, "结束日期（YYYY-MM-DD，含当天）")
        if (existing != null) TextButton(onClick = { confirmDelete = true }, enabled = !store.busy) { Text("删除计划") }
    }
    // The first callback deletes only the plan record, and the second calls deletePlanAndTasks.
    // Both close the dialog before writing. The last argument disables the choices while either
    // the store or the account is busy.
    if (confirmDelete && existing != null) {
        DeletePlanDialog(
            {
                confirmDelete = false
                store.write(onSuccess = actions.back) { repository -> repository.delete(CoreKind.PeriodPlan, existing.id) }
            },
            {
                confirmDelete = false
                store.write(onSuccess = actions.back) { repository -> repository.deletePlanAndTasks(existing.id) }
            },
            { confirmDelete = false },
            !store.busy && !store.accountBusy
        )
    }
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = { TextButton(onClick = actions.back) { Text("放弃") } },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("继续编辑") } },
            title = { Text("放弃修改") }
        )
    }
    error?.let { message ->
        InlineErrorDialog(message) { error = null }
    }
}

/**
 * Clearing the error through close is what hides the dialog, whether the user taps outside or
 * presses the button.
 */
@Composable
fun InlineErrorDialog(message: String, close: () -> Unit) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("知道了") } },
        title = { Text("出错了") },
        text = { Text(message) }
    )
}
