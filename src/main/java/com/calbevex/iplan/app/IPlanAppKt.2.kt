package com.calbevex.iplan.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.calbevex.iplan.R
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.PlannerNameDialog
import com.calbevex.iplan.feature.ProBenefitSheet
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.update.AndroidUpdateController
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.PlannerSidePanel
import com.calbevex.iplan.ui.components.InlineNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Composable
fun IPlanSpaceAppContent(
    showPlanner: Boolean,
    store: LocalDataStore,
    onAddPlanner: () -> Unit,
    navigator: AppNavigator,
    drawerState: DrawerState,
    scope: CoroutineScope,
    spaceKey: String,
    controller: NavHostController,
    preferences: AppPreferences,
    updateController: AndroidUpdateController?,
) {
    if (!showPlanner) {
        // The splash only covers the first open at launch; a later reload or a failed open falls
        // through to the plain status page below.
        if (store.loading && store.isOpeningAtLaunch) {
            LaunchSplash()
            return
        }
        // Back does nothing here because there is no planner screen to return to. The page shows a
        // spinner while loading, otherwise the refresh error and a reopen button.
        PageScaffold(title = "本地数据", onBack = {}) {
            if (store.loading) {
                CircularProgressIndicator()
                Text("正在打开本地数据库……")
            } else {
                InlineNotice(store.refreshError.orEmpty())
                Button(onClick = { store.refresh() }) { Text("重新打开") }
            }
        }
        // Returning here keeps every planner dialog and the side panel out of composition until
        // the store can show planners.
        return
    }

    // onDismissRequest is empty, so tapping outside does not close this dialog. Retrying the
    // refresh is the only way forward.
    if (store.refreshError != null) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { store.refresh() }) { Text("重试") } },
            title = { Text("打开失败") },
            text = { Text(store.refreshError.orEmpty()) },
        )
    }
    // Unlike the refresh failure, this error can be dismissed, and dismissing it clears it.
    if (store.error != null) {
        AlertDialog(
            onDismissRequest = store::clearError,
            confirmButton = { TextButton(onClick = store::clearError) { Text("知道了") } },
            title = { Text("出错了") },
            text = { Text(store.error.orEmpty()) },
        )
    }
    var showNameDialog by rememberSaveable { mutableStateOf(false) }
    var showProSheet by rememberSaveable { mutableStateOf(false) }
    // onAddPlanner always runs first. The quota then decides whether the create dialog or the Pro
    // sheet appears.
    val addPlanner = remember(store, onAddPlanner) {
        {
            onAddPlanner()
            if (store.canCreatePlanner) showNameDialog = true else showProSheet = true
        }
    }
    val actions = remember(
        navigator,
        drawerState,
        scope,
        addPlanner,
    ) {
        // 无参数打开计划本编辑页即新建计划本，需走额度检查
        val openPage: (PageId, String?) -> Unit = { page, argument ->
            if (page == PageId.PlannerEditor && argument == null) {
                // Opening the editor with no argument means creating a planner, so it takes the
                // same quota check as the add button.
                addPlanner()
            } else {
                navigator.openPage(page, argument)
            }
        }
        ScreenActions(
            navigator::pop,
            { page -> openPage(page, null) },
            navigator::openPlan,
            navigator::openPlanEditor,
            navigator::openPlannerTask,
            navigator::openTaskDetail,
            navigator::openPlannerTaskEditor,
            navigator::openTaskEditor,
            navigator::openSearch,
            navigator::openModal,
            { scope.launch { drawerState.open() } },
            openPage,
            navigator::openImport,
            navigator::openExport,
            navigator::openDocument,
            navigator::openSheet,
        )
    }
    // 仅在计划本列表变化时发射
    val snapshots = remember(store) { store.snapshots.map { it.plannerSummaries }.distinctUntilChanged() }
    // This is keyed on spaceKey, so switching space re-reads the current list instead of showing
    // the previous space's planners until the flow emits.
    val initialPlanners = remember(store, spaceKey) { store.snapshot.plannerSummaries }
    val plannerSummaries by snapshots.collectAsStateWithLifecycle(initialValue = initialPlanners)
    val planners = plannerSummaries
    val allPlannerIds = remember(planners) { planners.map { it.id }.toSet() }
    var selectedPlannerId by rememberSaveable { mutableStateOf<String?>(null) }
    var renameTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    // Only ids are saved. If the planner leaves the list, the lookup yields null and its menu
    // closes on its own.
    val selectedPlanner = planners.firstOrNull { it.id == selectedPlannerId }
    selectedPlanner?.let { planner ->
        val dismissMenu: () -> Unit = { selectedPlannerId = null }
        CenterActionDialog(
            title = planner.title,
            actions = listOf(
                CenterDialogAction("重命名", onClick = {
                    dismissMenu()
                    renameTargetId = planner.id
                }),
                CenterDialogAction(
                    "删除",
                    message = "删除该计划本中的所有计划和任务，此操作不可恢复",
                    destructive = true,
                    onClick = {
                        dismissMenu()
                        deleteTargetId = planner.id
                    },
                ),
                CenterDialogAction("取消", onClick = dismissMenu),
            ),
            onDismiss = dismissMenu,
        )
    }
    val renameTarget = planners.firstOrNull { it.id == renameTargetId }
    // A pending create wins over a rename. Passing a null planner opens the dialog in create mode.
    if (showNameDialog || renameTarget != null) {
        PlannerNameDialog(
            planner = if (showNameDialog) null else renameTarget,
            store = store,
            onDismiss = {
                showNameDialog = false
                renameTargetId = null
            },
            onRequirePro = { showProSheet = true },
        )
    }
    if (showProSheet) {
        ProBenefitSheet(
            iconRes = R.drawable.pro_feature_more_planners,
            title = stringResource(R.string.pro_benefit_more_planners_title),
            message = stringResource(R.string.pro_benefit_more_planners_message),
            unlockText = stringResource(R.string.pro_benefit_unlock_action),
            onDismiss = { showProSheet = false },
            onUnlockPro = {
                showProSheet = false
                if (!store.canCreatePlanner) {
                    navigator.openPage(PageId.Membership)
                }
            },
        )
    }
    // The target is looked up in the live list, so the dialog disappears if that planner is
    // removed elsewhere.
    val deleteTarget = planners.firstOrNull { it.id == deleteTargetId }
    deleteTarget?.let { planner ->
        val dismissDelete: () -> Unit = { deleteTargetId = null }
        // The dialog closes before the write starts. Its buttons stay disabled while the store is
        // busy.
        CenterActionDialog(
            title = "确认删除",
            message = "即将删除计划本「${planner.title}」，其中包含的计划和任务都将被永久删除，此操作不可恢复",
            actions = listOf(
                CenterDialogAction(
                    "确认删除",
                    destructive = true,
                    onClick = {
                        dismissDelete()
                        store.write { deletePlanner(planner.id) }
                    },
                ),
                CenterDialogAction("取消", onClick = dismissDelete),
            ),
            onDismiss = dismissDelete,
            enabled = !store.busy,
        )
    }

    // 未记录选择时视为全部计划本均已选中
    val selectedIds = store.selectedPlannerIds ?: allPlannerIds
    PlannerSidePanel(
        drawerState = drawerState,
        planners = planners,
        selectedPlannerIds = selectedIds,
        onToggleVisibility = store::selectPlanner,
        onAddPlanner = addPlanner,
        onOpenPlannerMenu = { selectedPlannerId = it },
        content = { sidePanelContent(controller, store, preferences, actions, navigator, drawerState, showNameDialog, showProSheet, selectedPlanner, renameTarget, deleteTarget, updateController) },
    )
}
