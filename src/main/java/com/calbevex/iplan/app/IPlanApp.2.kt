package com.calbevex.iplan.app

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.PlannerSummary
import com.calbevex.iplan.feature.FeatureScreen
import com.calbevex.iplan.feature.LocalEntityEditor
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.ThemeScreen
import com.calbevex.iplan.feature.update.AndroidUpdateController

/**
 * The three ready planner summaries are used here only to decide whether leaving the root screen
 * asks for confirmation.
 */
private fun NavGraphBuilder.rootEntry(
    store: LocalDataStore,
    preferences: AppPreferences,
    actions: ScreenActions,
    navigator: AppNavigator,
    drawerState: DrawerState,
    onboarding: MutableState<Boolean>,
    feedback: MutableState<Boolean>,
    updateController: AndroidUpdateController,
    readyTaskPlanner: PlannerSummary?,
    readyHabitPlanner: PlannerSummary?,
    readyBehaviourPlanner: PlannerSummary?,
){
    // The lifecycle is read as state so the gesture flag recomposes when this entry leaves
    // RESUMED, such as while another route is shown on top.
    composable<RootRoute> { entry ->
        val lifecycleState = entry.lifecycle.currentStateAsState()
        WithScreenSnapshot(store) {
            // Exit confirmation is on only when onboarding and feedback are both off and no task,
            // habit or behaviour planner summary is ready; any one of these turns it off.
            RootScreen(
                preferences = preferences,
                actions = actions,
                openRoute = navigator::openRoute,
                store = store,
                back = navigator::popBack,
                // Root gestures only while this entry is resumed and the drawer is fully closed
                rootGesturesEnabled = lifecycleState.value == Lifecycle.State.RESUMED &&
                    drawerState.currentValue == DrawerValue.Closed &&
                    drawerState.targetValue == DrawerValue.Closed,
                confirmPlannerExit = !onboarding.value && !feedback.value && readyTaskPlanner == null &&
                    readyHabitPlanner == null && readyBehaviourPlanner == null,
                updateController = updateController
            )
        }
    }
}

private fun NavGraphBuilder.featureEntry(
    store: LocalDataStore,
    actions: ScreenActions,
){
    composable<FeatureRoute> { entry ->
        val route = entry.toRoute<FeatureRoute>()
        WithScreenSnapshot(store) {
            FeatureScreen(
                id = route.page,
                onPrimary = actions.openPage,
                openFeature = actions.openFeature,
                back = actions.back,
                openPlanner = actions.openPlanner,
                store = store,
                openTaskPlanner = actions.openTask,
                createTaskPlanner = actions.createTask,
                weekMore = actions.weekMore,
                openEntity = actions.openEntity,
                openCalendar = actions.openCalendar,
                createNote = actions.createNote
            )
        }
    }
}

private fun NavGraphBuilder.themeEntry(
    preferences: AppPreferences,
    actions: ScreenActions,
) {
    // Theme settings depend only on preferences, so this entry takes no store snapshot.
    composable<ThemeRoute> {
        ThemeScreen(
            preferences = preferences,
            back = actions.back
        )
    }
}

private fun NavGraphBuilder.habitGoalEntry(
    store: LocalDataStore,
    controller: NavHostController,
    actions: ScreenActions,
) {
    composable<HabitGoalRoute> { entry ->
        // Draft title handed over by the previous entry, read once per entry
        val goalDraft = remember(entry) { controller.previousBackStackEntry?.savedStateHandle?.get<String>("habitGoalDraft").orEmpty() }
        WithScreenSnapshot(store) {
            // entityId is null, so the editor opens a new habit goal. If there is no previous
            // entry or no "habitGoalDraft" value, the title starts empty.
            LocalEntityEditor(
                id = PageId.GoalEditor,
                coreKind = CoreKind.HabitGoal,
                entityId = null,
                actions = actions,
                initialTitle = goalDraft
            )
        }
    }
}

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
                id = route.page,
                entityId = route.entityId,
                actions = actions,
                preferences = preferences,
                store = store
            )
        }
    }
}

private fun NavGraphBuilder.editorEntry(
    store: LocalDataStore,
    actions: ScreenActions,
    preferences: AppPreferences,
) {
    composable<EditorRoute> { entry ->
        val route = entry.toRoute<EditorRoute>()
        WithScreenSnapshot(store) {
            // This is the same as pageEntry except that the preset date and category from
            // EditorRoute are passed on; pageEntry leaves RoutedPage's defaults for them.
            RoutedPage(
                entry = entry,
                id = route.page,
                entityId = route.entityId,
                actions = actions,
                preferences = preferences,
                store = store,
                presetDate = route.presetDate,
                presetCategoryId = route.presetCategoryId
            )
        }
    }
}
