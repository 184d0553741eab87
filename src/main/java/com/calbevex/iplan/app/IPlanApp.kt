/*
 * Builds the Compose root of the app: it obtains the data store and update controller view models,
 * derives from the store's snapshot stream whether the home screen can be shown, and rebuilds a
 * per-space shell each time the active space id changes. The shell puts the store and the app
 * preferences in composition locals and gates on readiness, showing a splash, a loading page or a
 * retry page. Once ready, it owns the planner dialogs (long-press menu, create, rename, delete,
 * Pro sheet) through saveable flags and ids, and wraps the root NavHost in the planner side panel.
 * The NavHost maps typed routes to screens, and every screen reads the core snapshot through
 * WithScreenSnapshot. Picker results come back as JSON under the "pickerResult" key of the
 * receiving entry's savedStateHandle, where rememberPickerResult decodes them and the screen
 * clears them after use.
 */
package com.calbevex.iplan.app

import kotlinx.coroutines.flow.flow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.Image
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.calbevex.iplan.R
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.PlannerSummary
import com.calbevex.iplan.feature.FeatureScreen
import com.calbevex.iplan.feature.LocalEntityEditor
import com.calbevex.iplan.feature.LongTextEditScreen
import com.calbevex.iplan.feature.NoteEditorScreen
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.PageScreen
import com.calbevex.iplan.feature.PickerScreen
import com.calbevex.iplan.feature.PlannerNameDialog
import com.calbevex.iplan.feature.ProBenefitSheet
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.ThemeScreen
import com.calbevex.iplan.feature.account.AccountScreen
import com.calbevex.iplan.feature.account.MembershipScreen
import com.calbevex.iplan.feature.account.PrewarmMembershipAtStartup
import com.calbevex.iplan.feature.anniversary.AnniversaryCategoriesScreen
import com.calbevex.iplan.feature.anniversary.AnniversaryCategoryEditor
import com.calbevex.iplan.feature.anniversary.AnniversaryDetailScreen
import com.calbevex.iplan.feature.anniversary.AnniversaryRemarkScreen
import com.calbevex.iplan.feature.calendar.CalendarAnniversaryDayScreen
import com.calbevex.iplan.feature.guide.StartupVideoTutorials
import com.calbevex.iplan.feature.guide.VideoTutorialCatalogScreen
import com.calbevex.iplan.feature.guide.VideoTutorialDialog
import com.calbevex.iplan.feature.guide.VideoTutorialProgress
import com.calbevex.iplan.feature.guide.countsLabel
import com.calbevex.iplan.feature.task.TaskDetailScreen
import com.calbevex.iplan.feature.task.WeekViewTaskItemView
import com.calbevex.iplan.feature.todo.PlanTaskListScreen
import com.calbevex.iplan.feature.update.AndroidUpdateController
import com.calbevex.iplan.feature.update.AndroidUpdateDialog
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.PlannerSidePanel
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.rememberDismissInput
import com.calbevex.iplan.ui.theme.AppColor
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Entry composable: readiness is computed here, above the per-space key, so a space switch does
 * not reset the inputs it depends on.
 */
@Composable
fun IPlanApp() {
    // Both view models come from the current ViewModelStoreOwner. They survive recomposition and
    // the per-space key below, so every space shell receives the same store and controller
    // instances.
    val viewModel = androidx.lifecycle.viewmodel.compose.viewModel<LocalDataStore>()
    val updateController = androidx.lifecycle.viewmodel.compose.viewModel<AndroidUpdateController>()
    // Runs on every lifecycle start, so each return to the foreground calls onForeground again;
    // stopping or leaving composition calls onBackground.
    androidx.lifecycle.compose.LifecycleStartEffect(updateController) {
        updateController.onForeground()
        // A LifecycleStartEffect block has to end with a stop-or-dispose result; the one built
        // from the controller is what runs when the lifecycle stops or the effect leaves
        // composition.
        PlanAppStopOrDispose(updateController)
    }
    CloudLifecycle(viewModel)
    // `collectAsStateWithLifecycle`, not `collectAsState`: the space snapshot
    // stream is only collected while the lifecycle is at least started.
    val spaceState by remember(viewModel) {
        // Each store snapshot goes through SpaceContentCollector, which emits into this flow
        // builder; distinctUntilChanged then drops equal consecutive states. remember keeps the
        // same flow across recompositions, so collection is not restarted.
        flow { viewModel.snapshots.collect(SpaceContentCollector(this)) }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(
        initialValue = remember(viewModel) {
            // The initial state is built from the store's current snapshot (space id and whether
            // it holds any entities), so the first frame does not have to wait for the first
            // emission.
            SpaceContentState(
                viewModel.snapshot.spaceId,
                viewModel.snapshot.entities.isNotEmpty(),
            )
        },
    )
    val spaceId = spaceState.spaceId
    // && binds tighter than ||, so this reads as non-empty id AND (has data OR (not loading AND no
    // refresh error)). Example: id "s1", no entities, still loading gives false; the same space
    // once loading ends without error gives true, and the empty space is shown.
    val homeScreenReady = spaceId.isNotEmpty() && (spaceState.hasData || !viewModel.loading && viewModel.refreshError == null)
    // Re-creates the space shell whenever the active space changes.
    key(spaceId.ifEmpty { viewModel.cloudState.space.id }) {
        // Keying throws away everything remembered inside, including the nav controller, the
        // navigator and the saveable dialog flags, so a space switch always starts again at the
        // root route with no dialog open. While spaceId is still empty, the key falls back to the
        // cloud space id.
        IPlanSpaceApp(viewModel, spaceId, homeScreenReady, updateController)
    }
    // Sits outside the keyed block, so a space switch does not recompose it from scratch; it only
    // receives the readiness flag computed above.
    PrewarmMembershipAtStartup(viewModel, homeScreenReady)
}

/**
 * App shell for one space: provides the data store and the app preferences
 * to the space content.
 */
@Composable
private fun IPlanSpaceApp(
    viewModel: LocalDataStore,
    spaceId: String,
    homeScreenReady: Boolean,
    updateController: AndroidUpdateController,
) {
    // Preferences are built from the application context, so they do not hold on to the activity.
    // remember has no keys here, so there is one AppPreferences per space shell.
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context.applicationContext) }
    val navController = rememberNavController()
    val dismissInput = rememberDismissInput()
    // The navigator is rebuilt only when the controller, preferences or dismiss callback change,
    // which keeps the ScreenActions built from it stable.
    val navigator = remember(navController, preferences, dismissInput) { AppNavigator(navController, preferences, dismissInput) }
    // This drawer belongs to the planner side panel. RootScreen keeps a separate drawer state for
    // the home sidebar.
    val drawerState = androidx.compose.material3.rememberDrawerState(androidx.compose.material3.DrawerValue.Closed)
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Screens below read the store through LocalDataStoreOwner and the preferences through
    // LocalAppPreferences instead of taking them as parameters.
    CompositionLocalProvider(
        LocalDataStoreOwner provides viewModel,
        LocalAppPreferences provides preferences,
    ) {
        IPlanSpaceAppContent(
            homeScreenReady,
            viewModel,
            dismissInput,
            navigator,
            drawerState,
            scope,
            spaceId,
            navController,
            preferences,
            updateController,
        )
    }
}

/**
 * Side length of the launcher icon box drawn by LoadingStatus.
 */
internal val LaunchIconSize =       96.dp

/**
 * Corner radius used to clip that icon box, so the two launcher layers look like a rounded app
 * icon.
 */
internal val LaunchIconCornerRadius = 22.dp

/**
 * Shows a gate until the home screen is ready. After that it shows the error dialogs and the
 * planner dialogs, and finally the side panel that hosts the navigation graph.
 */
@Composable
private fun IPlanSpaceAppContent(
    homeScreenReady: Boolean,
    store: LocalDataStore,
    dismissInput: () -> Unit,
    navigator: AppNavigator,
    drawerState: DrawerState,
    scope: CoroutineScope,
    spaceKey: String,
    controller: NavHostController,
    preferences: AppPreferences,
    updateController: AndroidUpdateController,
) {
    // Before readiness there are three outcomes: the splash while the launch-time open is loading,
    // a spinner page for any other loading, and an error page with a reopen button once loading
    // has ended.
    if (!homeScreenReady) {
        // isOpeningAtLaunch picks the splash only for the first open; a later reload shows the
        // titled loading page instead.
        if (store.loading && store.isOpeningAtLaunch) {
            LaunchSplash()
            return
        }
        // The back handler does nothing, so this gate page cannot be left by going back.
        PageScaffold(title = "本地数据", onBack = {}) {
            if (store.loading) {
                CircularProgressIndicator()
                Text("正在打开本地数据库……")
            } else {
                // The notice can receive an empty text when the gate is reached without a refresh
                // error, for example when loading has finished but the space id is still empty.
                InlineNotice(store.refreshError.orEmpty())
                Button(onClick = { store.refresh() }) { Text("重新打开") }
            }
        }
        // Returning here keeps the dialogs, the side panel and the NavHost from being composed
        // before the data is ready.
        return
    }

    // After readiness, a refresh error shows a dialog whose dismiss request does nothing, so
    // retrying is the only way to close it.
    if (store.refreshError != null) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { store.refresh() }) { Text("重试") } },
            title = { Text("打开失败") },
            text = { Text(store.refreshError.orEmpty()) },
        )
    }
    // The dismiss and confirm callbacks are remembered per store, so the dialog gets stable
    // lambdas across recompositions.
    if (store.error != null) {
        AlertDialog(
            onDismissRequest = remember(store) { DismissErrorAction(store) },
            confirmButton = { TextButton(onClick = remember(store) { DismissErrorConfirmAction(store) }) { Text("知道了") } },
            title = { Text("出错了") },
            text = { Text(store.error.orEmpty()) },
        )
    }
    // Saveable, so an open create dialog survives configuration changes; it is only reset by the
    // space key above.
    var showNameDialog by rememberSaveable { mutableStateOf(false) }
    // Set either by addPlanner when the quota is exhausted or by PlannerNameDialog through
    // onCreateBlocked.
    var showProSheet by rememberSaveable { mutableStateOf(false) }
    // dismissInput always runs first. The quota then decides whether the create dialog or the Pro
    // sheet appears.
    val addPlanner = remember(store, dismissInput) {
        {
            dismissInput()
            if (store.canCreatePlanner) showNameDialog = true else showProSheet = true
        }
    }
    // Built once per navigator, drawer, scope and addPlanner, so screens receive the same callback
    // instances across recompositions.
    val actions = remember(
        navigator,
        drawerState,
        scope,
        addPlanner,
    ) {
        // 无参数打开计划本编辑页即新建计划本，需走额度检查
        val openPage: (PageId, String?) -> Unit = { page, argument ->
            if (page == PageId.PlannerEditor && argument == null) {
                // Example: openPage(PlannerEditor, null) goes through the quota check in
                // addPlanner, while openPage(PlannerEditor, "p1") goes straight to the navigator
                // to edit an existing planner.
                addPlanner()
            } else {
                navigator.openPage(page, argument)
            }
        }
        // Arguments are positional. The single-page opener also goes through openPage with a null
        // argument, so both entry points to a new planner run the quota check. The planner-drawer
        // action runs in a coroutine from the shell scope and receives that coroutine as its
        // scope.
        ScreenActions(
            BackAction(navigator),
            { page -> openPage(page, null) },
            OpenFeatureAction(navigator),
            ChooseAction(navigator),
            OpenTaskAction(navigator),
            CreateTaskAction(navigator),
            WeekMoreAction(navigator),
            EditRemarkAction(navigator),
            ReadRemarkAction(navigator),
            FinishPickerAction(navigator),
            { scope.launch { OpenPlannerDrawerAction(drawerState)(this) } },
            openPage,
            OpenCalendarAction(navigator),
            CreateNoteAction(navigator),
            RestoreNoteVersionAction(navigator),
            OpenHabitGoalDraftAction(navigator),
        )
    }
    // 仅在计划本列表变化时发射
    val snapshots = remember(store) { PlannerSummariesFlow(store.snapshots).distinctUntilChanged() }
    // Read once per store and space key, so the first frame already lists the current planners
    // before the flow emits.
    val initialPlanners = remember(store, spaceKey) { store.snapshot.plannerSummaries }
    // Collected only while the lifecycle is at least started; while stopped, the last collected
    // list is kept.
    val plannerSummaries by snapshots.collectAsStateWithLifecycle(initialValue = initialPlanners)
    val planners = plannerSummaries
    // Recomputed only when the planner list changes; it serves as the default selection further
    // down.
    val allPlannerIds = remember(planners) { planners.map { it.id }.toSet() }
    // Only ids are saved, not summaries. Each dialog looks its planner up again in the current
    // list, so a planner that disappears closes its own menu or dialog.
    var selectedPlannerId by rememberSaveable { mutableStateOf<String?>(null) }
    var renameTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    // Null when nothing is long-pressed or the id is no longer in the list; either way no menu is
    // shown.
    val selectedPlanner = planners.firstOrNull { it.id == selectedPlannerId }
    selectedPlanner?.let { planner ->
        val dismissMenu: () -> Unit = { selectedPlannerId = null }
        // Every menu action clears the menu id before setting the next target, so the menu closes
        // in the same frame as the rename or delete dialog opens.
        CenterActionDialog(
            title = planner.title,
            actions = listOf(
                CenterDialogAction("重命名", onClick = {
                    dismissMenu()
                    renameTargetId = planner.id
                }),
                CenterDialogAction(
                    "删除",
                    subtitle = "删除该计划本中的所有计划和任务，此操作不可恢复",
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
    // Same lookup as the menu: a rename target that has vanished from the list gives null and
    // hides the dialog.
    val renameTarget = planners.firstOrNull { it.id == renameTargetId }
    // When both flags are set, create wins, because summary is null whenever showNameDialog is
    // true. onDismiss clears both, so no rename dialog appears after a create dialog closes.
    if (showNameDialog || renameTarget != null) {
        PlannerNameDialog(
            summary = if (showNameDialog) null else renameTarget,
            store = store,
            onDismiss = {
                showNameDialog = false
                renameTargetId = null
            },
            onCreateBlocked = { showProSheet = true },
        )
    }
    // Closing the sheet by either path resets only this flag; the create dialog is not reopened.
    if (showProSheet) {
        ProBenefitSheet(
            image = R.drawable.pro_feature_more_planners,
            title = stringResource(R.string.pro_benefit_more_planners_title),
            description = stringResource(R.string.pro_benefit_more_planners_message),
            unlockLabel = stringResource(R.string.pro_benefit_unlock_action),
            onDismiss = { showProSheet = false },
            onUnlock = {
                showProSheet = false
                if (!store.canCreatePlanner) {
                    // The quota is checked again when unlock is tapped. If it has allowed creation
                    // in the meantime, the sheet just closes without opening the membership page.
                    navigator.openPage(PageId.Membership)
                }
            },
        )
    }
    // The planner is captured here, so the write receives the summary that was shown in the
    // confirmation.
    val deleteTarget = planners.firstOrNull { it.id == deleteTargetId }
    deleteTarget?.let { planner ->
        val dismissDelete: () -> Unit = { deleteTargetId = null }
        // enabled follows store.busy, so the confirm button cannot start a second delete while a
        // write is still running.
        CenterActionDialog(
            title = "确认删除",
            message = "即将删除计划本「${planner.title}」，其中包含的计划和任务都将被永久删除，此操作不可恢复",
            actions = listOf(
                CenterDialogAction(
                    "确认删除",
                    destructive = true,
                    onClick = {
                        dismissDelete()
                        store.write(operation = DeletePlannerAction(planner))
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
    // A long press opens the planner menu through selectedPlannerId; toggling selection goes
    // through SelectPlannerAction on the store. The dialog state is handed down so the root screen
    // can hold back the update dialog.
    PlannerSidePanel(
        drawerState = drawerState,
        planners = planners,
        selectedIds = selectedIds,
        onToggle = remember(store) { SelectPlannerAction(store) },
        onAdd = addPlanner,
        onLongPress = { selectedPlannerId = it },
        content = { IPlanSpaceNavHost(controller, store, preferences, actions, navigator, drawerState, showNameDialog, showProSheet, selectedPlanner, renameTarget, deleteTarget, updateController) },
    )
}

// Root NavHost of the app: the route table, its screen transitions and the dialogs.
@Composable
private fun IPlanSpaceNavHost(
    controller: NavHostController,
    store: LocalDataStore,
    preferences: AppPreferences,
    actions: ScreenActions,
    navigator: AppNavigator,
    drawerState: DrawerState,
    showNameDialog: Boolean,
    showProSheet: Boolean,
    selectedPlanner: PlannerSummary?,
    renameTarget: PlannerSummary?,
    deleteTarget: PlannerSummary?,
    updateController: AndroidUpdateController,
) {
    // Default transitions take 240 ms each. On a 1080 px wide screen, a pushed screen starts at x
    // = 1080 while the one beneath moves to -270; popping plays the same offsets in reverse.
    NavHost(
        navController = controller,
        startDestination = RootRoute,
        enterTransition = { slideInHorizontally(tween(240)) { it } },
        exitTransition = { slideOutHorizontally(tween(240)) { -it / 4 } },
        popEnterTransition = { slideInHorizontally(tween(240)) { -it / 4 } },
        popExitTransition = { slideOutHorizontally(tween(240)) { it } },
    ) {
        // Root destination; the dialog flags and targets are passed on only to decide whether the
        // update dialog may show.
        rootEntry(
            store,
            preferences,
            actions,
            navigator,
            drawerState,
            showNameDialog,
            showProSheet,
            updateController,
            selectedPlanner,
            renameTarget,
            deleteTarget,
        )

        // Tutorial screens slide in from the bottom by their full height instead of from the side.
        val tutorialEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
            slideInVertically(tween(240)) { it }
        }
        val tutorialExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
            slideOutVertically(tween(240)) { it }
        }
        // exitTransition is not set, so a screen pushed over the catalog uses the NavHost default
        // and moves the catalog a quarter width to the left.
        composable<VideoTutorialCatalogRoute>(
            enterTransition = tutorialEnter,
            popEnterTransition = tutorialEnter,
            popExitTransition = tutorialExit,
        ) {
            VideoTutorialCatalogScreen(preferences.videoTutorialProgress, actions.back)
        }

        featureEntry(store, actions)

        themeEntry(preferences, actions)

        // Uses the NavHost default side transitions.
        composable<AccountRoute> {
            AccountScreen(actions)
        }

        // A dialog destination: it is not dismissed by an outside tap, and it drops the platform
        // width and the system-window insets so the full-size Surface covers the whole screen.
        dialog<MembershipRoute>(
            dialogProperties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            )
        ) {
            Surface(Modifier.fillMaxSize()) {
                // The second callback pops this dialog before opening the account page, so the
                // account page is pushed onto the entry beneath rather than on top of the dialog.
                MembershipScreen(actions.back, {
                    // Close the membership dialog before opening the account page.
                    actions.back()
                    actions.openPage(PageId.Account)
                })
            }
        }

        // Reads the draft from the previous entry, which is why it needs the controller.
        habitGoalEntry(store, controller, actions)

        pageEntry(store, actions, preferences)

        // Same bottom slide as the tutorials, declared separately and passed to editorEntry.
        val editorEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
            slideInVertically(tween(240)) { it }
        }
        editorEntry(store, actions, preferences, editorEnter)

        // The calendar kinds are routed in CalendarRouteContent; the entry is passed along so
        // picker results can be read from it.
        composable<CalendarRoute> { entry ->
            val route = entry.toRoute<CalendarRoute>()
            WithScreenSnapshot(store) {
                CalendarRouteContent(entry, route, store, actions)
            }
        }

        // it is the back stack entry. WeekTasksContent extends AnimatedContentScope, the receiver
        // of this composable lambda.
        composable<WeekTasksRoute> {
            WeekTasksContent(store, preferences, actions, it)
        }

        // Shown as a dialog, so the entry beneath stays in the back stack. The surface spans the
        // full width and 92% of the height, with 20 dp rounded corners.
        dialog<PickerRoute>(
            dialogProperties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            )
        ) { entry ->
            val route = entry.toRoute<PickerRoute>()
            Surface(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.92f),
                shape = RoundedCornerShape(20.dp),
            ) {
                // The navigator is passed as well, because it delivers the picked value.
                PickerContent(store, route, actions, navigator)
            }
        }
    }
}

/**
 * The two dialog flags and the three planner summaries (menu, rename and delete targets) are used
 * here only to decide whether the update dialog may be presented over the root screen.
 */
private fun NavGraphBuilder.rootEntry(
    store: LocalDataStore,
    preferences: AppPreferences,
    actions: ScreenActions,
    navigator: AppNavigator,
    drawerState: DrawerState,
    showNameDialog: Boolean,
    showProSheet: Boolean,
    updateController: AndroidUpdateController,
    selectedPlanner: PlannerSummary?,
    renameTarget: PlannerSummary?,
    deleteTarget: PlannerSummary?,
){
    // The entry's own lifecycle state is observed, so the tutorial check reacts when this entry
    // stops being resumed.
    composable<RootRoute> { entry ->
        val lifecycleState = entry.lifecycle.currentStateAsState()
        WithScreenSnapshot(store) {
            // An update may be presented only when the create dialog and the Pro sheet are both off
            // and no planner menu, rename or delete target is open; any one of these holds it back.
            RootScreen(
                preferences = preferences,
                actions = actions,
                openHomePage = remember(navigator) { OpenHomePageAction(navigator) },
                store = store,
                openVideoTutorials = remember(navigator) { OpenVideoTutorialsAction(navigator) },
                // Tutorials start only while this entry is resumed and the drawer is fully closed
                canStartVideoTutorial = lifecycleState.value == Lifecycle.State.RESUMED &&
                    drawerState.currentValue == DrawerValue.Closed &&
                    drawerState.targetValue == DrawerValue.Closed,
                canPresentUpdate = !showNameDialog && !showProSheet && selectedPlanner == null &&
                    renameTarget == null && deleteTarget == null,
                updates = updateController
            )
        }
    }
}

/**
 * Unlike the root home page, this FeatureScreen gets no menu or home-tab callbacks, only the
 * navigation callbacks from ScreenActions.
 */
private fun NavGraphBuilder.featureEntry(
    store: LocalDataStore,
    actions: ScreenActions,
){
    composable<FeatureRoute> { entry ->
        val route = entry.toRoute<FeatureRoute>()
        WithScreenSnapshot(store) {
            FeatureScreen(
                page = route.page,
                onPage = actions.openPage,
                onFeature = actions.openFeature,
                onBack = actions.back,
                onPlanner = actions.openPlanner,
                store = store,
                onTask = actions.openTask,
                onCreate = actions.createTask,
                onWeekMore = actions.weekMore,
                onEntity = actions.openEntity,
                onCalendar = actions.openCalendar,
                onCreateNote = actions.createNote
            )
        }
    }
}

/**
 * The theme screen writes to the shared preferences object, so its changes reach every screen that
 * reads them.
 */
private fun NavGraphBuilder.themeEntry(
    preferences: AppPreferences,
    actions: ScreenActions,
) {
    composable<ThemeRoute> {
        ThemeScreen(
            preferences = preferences,
            onBack = actions.back
        )
    }
}

/**
 * The draft is read from the previous entry's savedStateHandle and never cleared here, so it stays
 * on that entry after this screen opens.
 */
private fun NavGraphBuilder.habitGoalEntry(
    store: LocalDataStore,
    controller: NavHostController,
    actions: ScreenActions,
) {
    composable<HabitGoalDraftRoute> { entry ->
        // Draft title handed over by the previous entry, read once per entry
        val goalDraft = remember(entry) { controller.previousBackStackEntry?.savedStateHandle?.get<String>("habitGoalDraft").orEmpty() }
        WithScreenSnapshot(store) {
            // contextId is null and the draft is given, so the editor works on a goal draft. If there
            // is no previous entry or no "habitGoalDraft" value, a new goal draft opens.
            LocalEntityEditor(
                page = PageId.GoalEditor,
                kind = CoreKind.HabitGoal,
                contextId = null,
                actions = actions,
                draftGoalInput = goalDraft
            )
        }
    }
}

/**
 * Generic pages carry only a page id and an optional entity id; the preset arguments of RoutedPage
 * keep their null defaults.
 */
private fun NavGraphBuilder.pageEntry(
    store: LocalDataStore,
    actions: ScreenActions,
    preferences: AppPreferences,
) {
    composable<PageRoute> { entry ->
        val route = entry.toRoute<PageRoute>()
        WithScreenSnapshot(store) {
            RoutedPage(
                entry = entry,
                page = route.page,
                id = route.entityId,
                actions = actions,
                preferences = preferences,
                store = store
            )
        }
    }
}

/**
 * Editors slide up from the bottom and drop down again when popped. When another screen is pushed
 * over an editor, it shifts a quarter width to the left like the default.
 */
private fun NavGraphBuilder.editorEntry(
    store: LocalDataStore,
    actions: ScreenActions,
    preferences: AppPreferences,
    editorEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition,
) {
    // Same RoutedPage dispatch as PageRoute, plus the preset date and category id carried by
    // EditorRoute.
    composable<EditorRoute>(
        enterTransition = editorEnter,
        exitTransition = { slideOutHorizontally(tween(240)) { -it / 4 } },
        popEnterTransition = editorEnter,
        popExitTransition = { slideOutVertically(tween(240)) { it } },
    ) { entry ->
        val route = entry.toRoute<EditorRoute>()
        WithScreenSnapshot(store) {
            RoutedPage(
                entry = entry,
                page = route.page,
                id = route.entityId,
                actions = actions,
                preferences = preferences,
                store = store,
                presetDate = route.presetDate,
                presetCategoryId = route.presetCategoryId
            )
        }
    }
}

// Decodes the JSON picker result stored on the back stack entry; null when absent or malformed.
@Composable
private fun rememberPickerResult(entry: NavBackStackEntry): PickerResult? {
    // getStateFlow defaults to null. Setting the key to null, as the clear callbacks do, makes the
    // result disappear on the next frame.
    val state by entry.savedStateHandle.getStateFlow<String?>("pickerResult", null).collectAsState()
    // The decode is remembered per raw string. A string that does not decode as PickerResult gives
    // null instead of throwing, so a malformed value reads as no result.
    return remember(state) { state?.let { runCatching { Json.decodeFromString<PickerResult>(it) }.getOrNull() } }
}

/**
 * Home screen with its sidebar drawer. It also decides when the startup tutorial and the update
 * dialog may appear, and keeps them from showing at the same time.
 */
@Composable
private fun RootScreen(
    preferences: AppPreferences,
    actions: ScreenActions,
    openHomePage: (HomePage) -> Unit,
    store: LocalDataStore,
    openVideoTutorials: () -> Unit,
    canStartVideoTutorial: Boolean,
    canPresentUpdate: Boolean,
    updates: AndroidUpdateController,
) {
    // This drawer is separate from the planner side panel's drawer and holds the home sidebar.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Keeps a separate saved state for each home page, keyed by page name in
    // rootScreenSaveableContent.
    val saveableStateHolder = rememberSaveableStateHolder()
    val progress = preferences.videoTutorialProgress
    val homeLayout = preferences.homeLayout
    // On top of the caller's check, this requires no refresh or store error and this drawer fully
    // closed, neither open nor moving.
    val shouldPresentTutorial = canStartVideoTutorial &&
        store.refreshError == null &&
        store.error == null &&
        drawerState.currentValue == DrawerValue.Closed &&
        drawerState.targetValue == DrawerValue.Closed
    // Restarts whenever the flag or the progress object changes, and asks for a tutorial only
    // while the flag is true.
    LaunchedEffect(shouldPresentTutorial, progress) {
        if (shouldPresentTutorial) StartupVideoTutorials.presentIfNeeded(progress)
    }
    ModalNavigationDrawer(
        drawerContent = {
            rootScreenDrawerSheet(
                preferences = preferences,
                store = store,
                scope = scope,
                state = drawerState,
                onPageSelected = openHomePage,
                actions = actions,
                progress = progress,
                onVideoTutorials = openVideoTutorials,
            )
        },
        drawerState = drawerState,
        scrimColor = AppColor.backgroundScrim,
    ) {
        rootScreenSaveableContent(saveableStateHolder, homeLayout, actions, scope, drawerState, store, preferences)
    }
    // Any store error hides a current tutorial without dismissing it, so it comes back once the
    // error is cleared.
    val tutorial = if (store.refreshError == null && store.error == null) StartupVideoTutorials.current else null
    if (tutorial != null) {
        VideoTutorialDialog(
            tutorial = tutorial,
            onWatched = progress::markWatched,
            onClose = { StartupVideoTutorials.dismiss() },
            onNext = { StartupVideoTutorials.advance(progress) },
            nextLabel = if (StartupVideoTutorials.candidates(progress).isEmpty()) {
                R.string.video_guide_ok
            } else {
                R.string.video_guide_next
            },
            counts = progress.countsLabel(),
            onOpenCatalog = {
                StartupVideoTutorials.dismiss()
                openVideoTutorials()
            },
        )
    }
    // Requires no current tutorial, so a tutorial and the update dialog never show together; the
    // update also waits for the same conditions that allow a tutorial.
    if (shouldPresentTutorial && canPresentUpdate && StartupVideoTutorials.current == null) AndroidUpdateDialog(updates)
}

// Drawer sheet of the root screen with its sidebar.
@Composable
private fun rootScreenDrawerSheet(
    preferences: AppPreferences,
    store: LocalDataStore,
    scope: CoroutineScope,
    state: DrawerState,
    onPageSelected: (HomePage) -> Unit,
    actions: ScreenActions,
    progress: VideoTutorialProgress,
    onVideoTutorials: () -> Unit
) {
    // Width is 90% of the available space, capped at 380/0.9 ≈ 422 dp. Example: a 360 dp screen
    // gives 324 dp, and a 600 dp screen would give 540 dp but is capped at about 422 dp. The color
    // follows the paper color preference.
    ModalDrawerSheet(Modifier.widthIn(max = 380.dp / 0.9f).fillMaxWidth(0.9f), drawerShape = RectangleShape, drawerContainerColor = preferences.paperColor.color) {
        // Runs the action once the drawer has finished closing.
        val closeAfter = { action: () -> Unit -> scope.launch { state.close(); action() } }
        // Every callback is remembered and runs only after the drawer has closed, so navigation
        // does not start under a sliding drawer.
        HomeSidebar(
            store,
            remember(scope, state, onPageSelected) { { page: HomePage -> closeAfter { onPageSelected(page) } } },
            remember(scope, state, actions) { { page: PageId -> closeAfter { actions.openPage(page) } } },
            progress.countsLabel(),
            remember(scope, state, onVideoTutorials) { { closeAfter(onVideoTutorials) } })
    }
}

// Selected home page content, keeping saved state per page.
@Composable
private fun rootScreenSaveableContent(
    holder: SaveableStateHolder,
    layout: HomeLayout,
    actions: ScreenActions,
    scope: CoroutineScope,
    state: DrawerState,
    store: LocalDataStore,
    preferences: AppPreferences
) {
    // Switching to another page and back restores the state that page had saved under its own
    // name.
    holder.SaveableStateProvider(layout.selected.name) {
        // onMenu opens the RootScreen drawer in a coroutine; onHomeTab stores the chosen tab
        // through SelectHomeAction on the preferences.
        FeatureScreen(
            layout.selected,
            actions.openPage,
            actions.openFeature,
            onMenu = remember(scope, state) { { scope.launch { openDrawer(state) } } },
            onPlanner = actions.openPlanner,
            store = store,
            onTask = actions.openTask,
            onCreate = actions.createTask,
            onWeekMore = actions.weekMore,
            onEntity = actions.openEntity,
            onCalendar = actions.openCalendar,
            onCreateNote = actions.createNote,
            homeTabs = layout.enabled,
            onHomeTab = remember(preferences) { SelectHomeAction(preferences) })
    }
}

/**
 * Dispatches on the calendar route kind, passing each screen the route fields it uses and, where
 * needed, the picker result and its clear callback.
 */
@Composable
private fun CalendarRouteContent(
    entry: NavBackStackEntry,
    route: CalendarRoute,
    store: LocalDataStore,
    actions: ScreenActions,
) {
    val picker = rememberPickerResult(entry)
    // Remembered per entry; setting the key to null also resets the remembered decode in
    // rememberPickerResult.
    val clearPicker = remember(entry) {
        { entry.savedStateHandle["pickerResult"] = null }
    }

    when (route.kind) {
        // The route's list id and end date become the task's presets.
        CalendarRouteKind.Task -> TaskDetailScreen(
            taskId = route.entityId,
            presetDate = route.startDate,
            store = store,
            actions = actions,
            result = picker,
            consumeResult = clearPicker,
            presetListId = route.listId,
            presetEndDate = route.endDate,
        )
        // This kind needs a list id. A route without one throws here.
        CalendarRouteKind.PlanTasks -> PlanTaskListScreen(
            id = route.listId!!,
            store = store,
            actions = actions,
            arrangementId = route.planId,
        )
        // Notes get the same picker result and clear callback as tasks, with the start date as
        // initial date.
        CalendarRouteKind.Note -> NoteEditorScreen(
            id = route.entityId,
            actions = actions,
            initialDate = route.startDate,
            result = picker,
            consumeResult = clearPicker,
        )
        // Only a result whose request id is AnniversaryRemarkResult reaches this screen; results
        // for any other request id are ignored.
        CalendarRouteKind.Anniversary -> AnniversaryDetailScreen(
            id = route.entityId,
            date = route.startDate,
            actions = actions,
            pickedRemark = picker?.takeIf { it.requestId == AnniversaryRemarkResult }?.value,
            onClearPickerRemark = clearPicker,
        )
        // This kind needs a start date; a route without one throws here.
        CalendarRouteKind.AnniversaryDay -> CalendarAnniversaryDayScreen(
            date = route.startDate!!,
            actions = actions,
        )
    }
}

/**
 * Lists the tasks of one day of a week, or the unscheduled ones, from the core snapshot's week
 * tasks.
 */
@Composable
private fun AnimatedContentScope.WeekTasksContent(
    store: LocalDataStore,
    preferences: AppPreferences,
    actions: ScreenActions,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<WeekTasksRoute>()
    WithScreenSnapshot(store) {
        // Parsed as an ISO date; LocalDate.parse throws on any other format.
        val selectedDate = route.date?.let(LocalDate::parse)
        // A selected date outside the given week becomes the start of the shown range.
        val weekStart = selectedDate
            ?.takeIf { it < LocalDate.parse(route.weekStart) || it > LocalDate.parse(route.weekStart).plusDays(6) }
            ?: LocalDate.parse(route.weekStart)
        // Index 0 is used when no date is given; otherwise the index is the day offset plus one.
        // Example: a date 3 days after weekStart gives 4, and a date outside the week makes it
        // weekStart itself, giving 1.
        val selectedIndex = selectedDate?.let { (it.toEpochDay() - weekStart.toEpochDay()).toInt() + 1 } ?: 0
        val completedOnPlan = preferences.calendar.completedOnPlan
        val selectedPlannerIds = store.selectedPlannerIds
        // today is read at each recomposition and is one of the keys below, so the buckets are
        // recomputed when the day changes.
        val today = LocalDate.now()
        val weekTasks = LocalCoreSnapshot.current.weekTasks
        // Recomputed only when the week tasks, the range, the chosen bucket, the completion
        // setting or the planner filter change.
        val items = remember(weekTasks, weekStart, selectedIndex, today, completedOnPlan, selectedPlannerIds) {
            weekTasks.buckets(
                start = weekStart,
                today = today,
                completedOnPlan = completedOnPlan,
                projectIds = selectedPlannerIds,
            )[selectedIndex]
        }
        // Without a date, the title shows the unscheduled label instead of a date.
        PageScaffold(title = selectedDate?.toString() ?: "待安排", onBack = actions.back) {
            if (items.isEmpty()) {
                EmptyState("这里暂时没有任务", "返回周视图继续安排。")
            } else {
                SuperItemGroup {
                    // The toggle and open callbacks are remembered per item, so each row keeps
                    // stable lambdas while its item is unchanged.
                    items.forEach { item ->
                        WeekViewTaskItemView(
                            item = item,
                            showPlannerDot = selectedIndex == 0 && item.start != null,
                            onToggle = remember(store, item) { { store.toggleTask(item.id) } },
                            onOpen = remember(actions, item) { { actions.openTask(item.id) } },
                            modifier = Modifier
                                .height(44.dp)
                                .padding(horizontal = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PickerContent(
    store: LocalDataStore,
    route: PickerRoute,
    actions: ScreenActions,
    navigator: AppNavigator,
) {
    // The picker gets a snapshot of its own, because as a dialog destination it is not inside
    // another route's WithScreenSnapshot.
    WithScreenSnapshot(store) { PickerRouteContent(route, actions, navigator) }
}

@Composable
private fun PickerRouteContent(route: PickerRoute, actions: ScreenActions, navigator: AppNavigator) {
    // Each picked value is wrapped with the route's request id, so the receiver can tell which
    // request it answers.
    PickerScreen(route, actions.back) { value -> navigator.finishPicker(PickerResult(route.requestId, value)) }
}

/**
 * Each route collects the store's snapshot StateFlow on its own, with lifecycle awareness, and
 * exposes the State to its content through LocalCoreSnapshot.
 */
@Composable
private fun WithScreenSnapshot(store: LocalDataStore, content: @Composable () -> Unit) {
    val snapshot = store.snapshots.collectAsStateWithLifecycle()
    LocalCoreSnapshot.Provide(snapshot, content)
}

/**
 * Full-screen paper-colored surface with the icon and spinner centered, shown only for the
 * launch-time open.
 */
@Composable
private fun LaunchSplash() {
    Surface(Modifier.fillMaxSize(), color = IPlanColors.paper) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { LoadingStatus() }
    }
}

// The launcher icon (its two vector layers) above a spinner while the local database opens.
@Composable
private fun LoadingStatus() {
    // Background layer first, then foreground on top, both clipped together to the rounded box.
    Box(Modifier.size(LaunchIconSize).clip(RoundedCornerShape(LaunchIconCornerRadius))) {
        Image(painterResource(R.drawable.ic_launcher_background), null, Modifier.fillMaxSize())
        Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.fillMaxSize())
    }
    CircularProgressIndicator(Modifier.padding(top = 24.dp))
}

/**
 * Maps a page id to its screen. The picker result and clear callback come from the entry, and the
 * presets are filled only by EditorRoute.
 */
@Composable
private fun RoutedPage(
    entry: NavBackStackEntry,
    page: PageId,
    id: String?,
    actions: ScreenActions,
    preferences: AppPreferences,
    store: LocalDataStore,
    presetDate: String? = null,
    presetCategoryId: String? = null,
) {
    val pickerResult = rememberPickerResult(entry)
    // Clears the entry's "pickerResult" value, so rememberPickerResult yields null afterwards.
    val clearPickerResult = { entry.savedStateHandle["pickerResult"] = null }
    when (page) {
        // For TaskDetail the id is the task id. For TaskEditor the task id is null, and the id
        // goes to the parameter that CalendarRouteContent names presetListId.
        PageId.TaskDetail, PageId.TaskEditor -> TaskDetailScreen(
            id.takeIf { page != PageId.TaskEditor }, presetDate, store, actions, pickerResult, clearPickerResult,
            id.takeIf { page == PageId.TaskEditor },
        )
        // The initial text is read once per entry, so recompositions do not read the remark again;
        // the result is returned under request id "remark".
        PageId.TaskRemark -> LongTextEditScreen(
            "备注", remember(entry) { actions.readRemark() }, "添加备注", "确认备注", actions.back,
            { actions.finishPicker(PickerResult("remark", it)) },
        )
        // A null text from the remark screen is returned as an empty string.
        PageId.AnniversaryRemark -> AnniversaryRemarkScreen(
            id, remember(entry) { actions.readRemark() }, store, actions.back,
            { actions.finishPicker(PickerResult(AnniversaryRemarkResult, it.orEmpty())) },
        )
        PageId.NoteEditor -> NoteEditorScreen(id, actions, presetDate, pickerResult, presetCategoryId, clearPickerResult)
        // Detail and editor share one screen; only anniversary-remark results are passed in.
        PageId.AnniversaryDetail, PageId.AnniversaryEditor -> AnniversaryDetailScreen(
            id, presetDate, actions, pickerResult?.takeIf { it.requestId == AnniversaryRemarkResult }?.value, clearPickerResult,
        )
        // Category pages take only the actions, plus the id for the editor; every other page id
        // falls through to the generic PageScreen.
        PageId.AnniversaryCategories -> AnniversaryCategoriesScreen(actions)
        PageId.AnniversaryCategoryEditor -> AnniversaryCategoryEditor(id, actions)
        else -> PageScreen(page, id, actions, preferences, pickerResult, clearPickerResult)
    }
}
