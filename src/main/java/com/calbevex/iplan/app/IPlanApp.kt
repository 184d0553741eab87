package com.calbevex.iplan.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.toRoute
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.PlannerSummary
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.account.AccountScreen
import com.calbevex.iplan.feature.account.MembershipScreen
import com.calbevex.iplan.feature.guide.VideoTutorialCatalogScreen
import com.calbevex.iplan.feature.update.AndroidUpdateController

// Root NavHost of the app: the route table, its screen transitions and the dialogs.
@Composable
private fun IPlanSpaceNavHost(
    controller: NavHostController,
    store: LocalDataStore,
    preferences: AppPreferences,
    actions: ScreenActions,
    navigator: AppNavigator,
    drawerState: DrawerState,
    rootState: MutableState<*>,
    secondaryRootState: MutableState<*>,
    summary: PlannerSummary,
    secondarySummary: PlannerSummary,
    tertiarySummary: PlannerSummary,
    updateController: AndroidUpdateController,
) {
    // Forward navigation slides the new screen in from the right edge while the old one drifts
    // left by only a quarter of its width. On a 1080 px wide screen, it moves to -270 px. Popping
    // reverses both motions.
    NavHost(
        navController = controller,
        startDestination = RootRoute,
        enterTransition = { slideInHorizontally(tween(240)) { it } },
        exitTransition = { slideOutHorizontally(tween(240)) { -it / 4 } },
        popEnterTransition = { slideInHorizontally(tween(240)) { -it / 4 } },
        popExitTransition = { slideOutHorizontally(tween(240)) { it } },
    ) {
        composable<RootRoute> {
            RootDestination(
                store,
                preferences,
                actions,
                navigator,
                drawerState,
                summary,
                secondarySummary,
                tertiarySummary,
                updateController,
                rootState,
                secondaryRootState,
                it,
            )
        }

        // Shared so the catalog rises from the bottom both when first opened and when it is
        // returned to.
        val tutorialEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
            slideInVertically(tween(240)) { it }
        }
        val tutorialExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
            slideOutVertically(tween(240)) { it }
        }
        // No exitTransition is given, so a screen pushed over the catalog still uses the NavHost's
        // quarter-width horizontal shift.
        composable<VideoTutorialCatalogRoute>(
            enterTransition = tutorialEnter,
            popEnterTransition = tutorialEnter,
            popExitTransition = tutorialExit,
        ) {
            VideoTutorialCatalogScreen(preferences.videoTutorialProgress, actions.back)
        }

        composable<FeatureRoute> {
            FeatureDestination(store, actions, it)
        }

        composable<ThemeRoute> {
            ThemeDestination(preferences, actions, it)
        }

        composable<AccountRoute> {
            AccountScreen(actions)
        }

        // Tapping outside never closes this dialog; only the screen's own callbacks leave it.
        // Without the platform default width, the Surface below can fill the whole window.
        dialog<MembershipRoute>(
            dialogProperties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            )
        ) {
            Surface(Modifier.fillMaxSize()) {
                MembershipScreen(actions.back, {
                    // Close the membership dialog before opening the account page.
                    actions.back()
                    actions.openPage(PageId.Account)
                })
            }
        }

        composable<HabitGoalDraftRoute> {
            HabitGoalDraftDestination(store, controller, actions, it)
        }

        composable<PageRoute> {
            PageDestination(store, actions, preferences, it)
        }

        // Same bottom slide as the tutorial catalog, kept separate so the editor can change on its
        // own.
        val editorEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
            slideInVertically(tween(240)) { it }
        }
        // The editor opens and closes vertically, but when another screen is pushed over it, it
        // shifts left like any other destination.
        composable<EditorRoute>(
            enterTransition = editorEnter,
            exitTransition = { slideOutHorizontally(tween(240)) { -it / 4 } },
            popEnterTransition = editorEnter,
            popExitTransition = { slideOutVertically(tween(240)) { it } },
        ) {
            EditorDestination(store, actions, preferences, it)
        }

        composable<CalendarRoute> { entry ->
            val route = entry.toRoute<CalendarRoute>()
            WithScreenSnapshot(store) {
                CalendarContent(entry, route, store, actions)
            }
        }

        composable<WeekTasksRoute> {
            WeekTasksDestination(store, preferences, actions, it)
        }

        // Unlike the membership dialog, this one keeps the default outside-tap dismissal.
        dialog<PickerRoute>(
            dialogProperties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            )
        ) { entry ->
            val route = entry.toRoute<PickerRoute>()
            // The picker spans the full width but only 92% of the height, so the screen behind it
            // stays visible at one edge.
            Surface(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.92f),
                shape = RoundedCornerShape(20.dp),
            ) {
                PickerContent(store, route, actions, navigator)
            }
        }
    }
}
