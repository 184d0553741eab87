/*
 * Shows the to-do plans for the currently selected planners as a scrollable list of cards, and
 * drives the dialogs for acting on them. Projects are filtered by the store's selected planner
 * ids. Their non-inbox, non-archived task lists become cards, sorted by status, then sort order,
 * then id. Completed cards sit behind a toggle row. A menu choice or an outside request sets
 * pendingAction together with the target list and plan ids, and PlanActionDialogs reads and clears
 * it.
 */
package com.calbevex.iplan.feature.todo

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun TodoPlanListContent(
    store: LocalDataStore,
    createRequested: Boolean,
    onCreateConsumed: () -> Unit,
    onOpenList: (String) -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = TodoListMetrics.footerInset,
) {
    val snapshot = LocalCoreSnapshot.current
    val context = LocalContext.current
    // A null selection keeps every project.
    val planners = snapshot.get(CoreKind.Project).filter { store.selectedPlannerIds?.contains(it.id) ?: true }
    val plannerIds = planners.map { it.id }
    // The joined ids key completedVisible, so switching to a different set of planners resets the
    // completed toggle to hidden.
    val scope = plannerIds.joinToString()
    var completedVisible by rememberSaveable(scope) {
        mutableStateOf(false)
    }
    // This is not keyed by scope, so it outlives a scope change and lets the effect below tell a
    // real change apart from a first composition or a restore.
    var observedScope by rememberSaveable {
        mutableStateOf(scope)
    }
    var pendingAction by rememberSaveable { mutableStateOf<String?>(null) }
    var actionListId by rememberSaveable { mutableStateOf<String?>(null) }
    var actionPlanId by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept as a State object rather than a delegate so the item content can open the menu by
    // writing to it.
    val menuListState = rememberSaveable { mutableStateOf<String?>(null) }
    var menuListId by menuListState
    var createdListId by rememberSaveable { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val lists = snapshot.get(CoreKind.TaskList).filter { list ->
        list.flag("is_inbox").not() && list.flag("is_archived").not() && list.text("project_id") in plannerIds
    }
    val cards = lists.map { list ->
        planCardData(list, store.tasks.filter { it.listId == list.id }, snapshot.related(CoreKind.PeriodPlan, "task_list_id", list.id))
    }
    // Status compares by its natural order, and list id breaks ties so cards with an equal
    // sort_order keep a stable position.
    val ordered = cards.sortedWith(compareBy(TodoPlanCardData::status, { it.list.number("sort_order") }, { it.list.id }))
    val completed = ordered.filter { it.status == TodoPlanStatus.Completed }
    val visible = ordered.filter { it.status != TodoPlanStatus.Completed || completedVisible }
    val menuPlan = visible.firstOrNull { it.list.id == menuListId }
    val visibleIds = visible.map { it.list.id }
    // If the menu's list leaves the visible set, for example after archiving or hiding completed
    // plans, the id is cleared so the menu cannot reopen later.
    LaunchedEffect(menuPlan == null) {
        if (menuPlan == null) menuListId = null
    }
    LaunchedEffect(scope) {
        if (observedScope != scope) {
            listState.scrollToItem(0)
            observedScope = scope
        }
    }
    // Once no completed plans remain, the toggle is reset, so plans completed later start out
    // hidden.
    LaunchedEffect(completed.isEmpty()) {
        if (completed.isEmpty()) completedVisible = false
    }
    // The request is consumed even when the plan is not found, so a stale id is not retried.
    LaunchedEffect(store.pendingPlanScheduleId) {
        store.pendingPlanScheduleId?.let { planId ->
            snapshot.find(CoreKind.PeriodPlan, planId)?.let { plan ->
                menuListId = null
                actionListId = plan.text("task_list_id")
                actionPlanId = plan.id
                pendingAction = "schedule"
            }
            store.consumePlanSchedule()
        }
    }
    // Target ids are cleared so the create dialog starts with no list or plan, and
    // onCreateConsumed lets the caller reset its flag.
    LaunchedEffect(createRequested) {
        if (createRequested) {
            menuListId = null
            actionListId = null
            actionPlanId = null
            pendingAction = "create"
            onCreateConsumed()
        }
    }
    // Keyed on visibleIds so it runs again when the newly created list appears after the write
    // lands. The index is shifted past the toggle row: a new list at visible index 2 with
    // completed plans present scrolls to item 3. The id is cleared only once the list is found.
    LaunchedEffect(createdListId, visibleIds) {
        val index = visible.indexOfFirst { it.list.id == createdListId }
        if (index >= 0) {
            listState.animateScrollToItem(index + if (completed.isEmpty()) 0 else 1)
            createdListId = null
        }
    }

    Box(modifier.fillMaxSize()) {
        // The empty message is drawn beneath the LazyColumn, which still occupies the whole box.
        if (ordered.isEmpty()) {
            Text(
                text = "还没有计划",
                modifier = Modifier.align(Alignment.Center),
                color = TodoListMetrics.textUnselected,
                fontSize = TodoListMetrics.emptySize,
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = TodoListMetrics.inset,
                top = TodoListMetrics.topInset,
                end = TodoListMetrics.inset,
                bottom = bottomInset,
            ),
            verticalArrangement = Arrangement.spacedBy(TodoListMetrics.gap),
        ) {
            if (completed.isNotEmpty()) item("completed-toggle") {
                Surface(
                    modifier = Modifier.fillMaxWidth().height(TodoListMetrics.completedToggleHeight).clickable {
                        completedVisible = !completedVisible
                    },
                    shape = RoundedCornerShape(TodoListMetrics.planRadius),
                    color = Color.White,
                    border = BorderStroke(IPlanDimensions.borderWidth, IPlanColors.border),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(if (completedVisible) "收起已完成计划" else "查看已完成计划", color = IPlanColors.secondary, fontSize = TodoListMetrics.groupSize)
                    }
                }
            }
            // Keys are list ids, so item state follows each list through re-sorting. The content
            // lambda is built once and called with the item scope as receiver.
            items(
                count = visible.size,
                key = { visible[it].list.id },
                itemContent = TodoPlanListItemContent(visible, onOpenList, store, menuListState).let { content -> { index -> content(this, index) } },
            )
        }
    }

    // Actions are enabled only while neither the store nor the account is busy. Archive writes
    // directly, while the other entries route through pendingAction.
    menuPlan?.let { plan ->
        CenterActionDialog(plan.list.title, null, listOf(
            CenterDialogAction("重命名", onClick = { menuListId = null; actionListId = plan.list.id; actionPlanId = plan.plan?.id; pendingAction = "rename" }),
            CenterDialogAction("安排或调整计划", onClick = { menuListId = null; actionListId = plan.list.id; actionPlanId = plan.plan?.id; pendingAction = "schedule" }),
            CenterDialogAction("归档", onClick = { menuListId = null; store.write { archivePlanListAction(plan, it) } }),
            CenterDialogAction("删除", destructive = true, onClick = { menuListId = null; actionListId = plan.list.id; actionPlanId = plan.plan?.id; pendingAction = "delete" }),
        ), { menuListId = null }, !store.busy && !store.accountBusy)
    }

    // The default planner is passed only when exactly one planner is shown. The callback scrolls
    // to a new list if its planner is in scope; otherwise the list would stay hidden, so a toast
    // reports where it was saved.
    pendingAction?.let { action ->
        PlanActionDialogs(action, actionListId, actionPlanId, planners.singleOrNull()?.id, store, { pendingAction = null }) { id, planner ->
            if (planner in plannerIds) {
                createdListId = id
            } else {
                Toast.makeText(context, "已保存到未显示的计划本", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
