/*
 * Looks up a task list in the current core snapshot and shows its tasks with sort, menu and add
 * controls. The plan it works with is either the one named by arrangementId, if that plan belongs
 * to this list, or the one representativePlan picks from all plans linked to the list. Menu
 * choices only set action and dialogPlanId. PlanActionDialogs then reads both, and when it closes
 * the screen clears action and goes back if the list is gone from the store's snapshot.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppContextMenuAction
import com.calbevex.iplan.ui.components.AppContextMenuView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.IPlanButtonGroup
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.IPlanFloatingAddButton
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.floatingControlShadow
import com.calbevex.iplan.ui.components.pageWindowInsets

// Renders a task list page with its tasks, top bar actions and plan dialogs.
@Composable
fun PlanTaskListScreen(
    id: String,
    store: LocalDataStore,
    actions: ScreenActions,
    arrangementId: String? = null,
) {
    val snapshot = LocalCoreSnapshot.current
    val list = snapshot.find(CoreKind.TaskList, id)
    // Saved per id on first composition, so this records whether the list existed when the page
    // was first shown. A list deleted later sends the page back automatically, while a list
    // missing from the start only shows the notice.
    val accessible = rememberSaveable(id) { list != null }
    if (list == null) {
        // Keyed by id, so the back call runs once per id while the list stays absent, not on every
        // recomposition.
        if (accessible) LaunchedEffect(id) { actions.back() }
        PageScaffold("计划", actions.back) { Text("该资源已删除或无权访问。") }
        return
    }
    // Only tasks whose listId matches are kept; an empty result still renders the panel.
    val tasks = snapshot.tasks.filter { it.listId == list.id }
    val effectivePlan: LocalEntity? = if (arrangementId != null) {
        // A plan whose task_list_id points at another list is dropped, so effectivePlan becomes
        // null here rather than falling back to representativePlan.
        snapshot.find(CoreKind.PeriodPlan, arrangementId)?.takeIf { plan -> plan.text("task_list_id") == list.id }
    } else {
        representativePlan(snapshot.related(CoreKind.PeriodPlan, "task_list_id", list.id))
    }
    var fabHidden by remember { mutableStateOf(false) }
    // Only the sort sheet flag and the dialog state survive recreation; fabHidden and
    // actionsVisible reset to false.
    var sortSheetVisible by rememberSaveable(list.id) { mutableStateOf(false) }
    var actionsVisible by remember { mutableStateOf(false) }
    var action by rememberSaveable(id) { mutableStateOf<String?>(null) }
    var dialogPlanId by rememberSaveable(id) { mutableStateOf<String?>(null) }
    PaperBackground(Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().pageWindowInsets(), verticalArrangement = Arrangement.Top) {
            CommonTopBar(title = list.title, onBack = actions.back,
                trailingContent = {
                    Box {
                        IPlanButtonGroup(buildList {
                            add(ButtonAction("排序", AppIcon.Adjust, onClick = { sortSheetVisible = true }))
                            // Inbox lists get no 更多 button, and a click while store.busy is
                            // ignored, so the menu cannot open during a pending store operation.
                            if (!list.flag("is_inbox")) add(ButtonAction("更多", AppIcon.More, onClick = { if (!store.busy) actionsVisible = true }))
                        }, buttonSide = IPlanDimensions.topButtonSide)
                        // Anchors the menu to a box the size of one top button at the trailing end
                        // of the button group.
                        if (!list.flag("is_inbox") && actionsVisible) Box(Modifier.align(Alignment.CenterEnd).size(IPlanDimensions.topButtonSide)) {
                            AppContextMenuView(buildList<AppContextMenuAction> {
                                add(AppContextMenuAction("重命名") { action = "rename" })
                                // dialogPlanId serves both the schedule and the delete dialog.
                                if (effectivePlan != null) add(AppContextMenuAction("调整计划") { dialogPlanId = effectivePlan.id; action = "schedule" })
                                if (effectivePlan != null) add(AppContextMenuAction("编辑计划") { actions.openEntity(PageId.PlanEditor, effectivePlan.id) })
                                // With no plan, dialogPlanId is null, so the delete dialog gets no
                                // plan id.
                                add(AppContextMenuAction(if (effectivePlan == null) "删除" else "删除计划", onClick = { dialogPlanId = effectivePlan?.id; action = "delete" }))
                                // isNotEmpty is needed because all returns true on an empty list.
                                // For example, with 3 tasks of which 2 are finished, the review
                                // entry stays hidden. The summary page is opened with the list id,
                                // not the plan id.
                                if (effectivePlan != null && tasks.isNotEmpty() && tasks.all { it.finished }) add(AppContextMenuAction("计划复盘") { actions.openEntity(PageId.PlanSummary, list.id) })
                            }, onDismiss = { actionsVisible = false })
                        }
                    }
                })
            Box(modifier = Modifier.weight(1f)) {
                // The panel reports scrolling state through the callback that hides the add
                // button, and closing the sort sheet clears the saved flag.
                TaskListPanel(tasks, list.id, store, actions.openTask, { fabHidden = it },
                    list = list, arrangementId = effectivePlan?.id,
                    showSorting = sortSheetVisible, dismissSorting = { sortSheetVisible = false })
                if (!fabHidden) {
                    // New tasks are created against this list by passing its id to the task
                    // editor.
                    IPlanFloatingAddButton(onClick = { actions.openEntity(PageId.TaskEditor, list.id) },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = IPlanDimensions.sectionGap, bottom = IPlanDimensions.gap).floatingControlShadow())
                }
            }
        }
    }
    // The check reads store.snapshot at the moment of closing, so a dialog that deleted the list
    // sends the page back right away.
    action?.let { PlanActionDialogs(it, list.id, dialogPlanId, list.text("project_id"), store, { action = null; if (store.snapshot.find(CoreKind.TaskList, id) == null) actions.back() }) }
}
