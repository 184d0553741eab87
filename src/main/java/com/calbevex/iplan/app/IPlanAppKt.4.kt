package com.calbevex.iplan.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.feature.FeatureScreen
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.guide.VideoTutorialProgress
import com.calbevex.iplan.feature.guide.countsLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    onSidebarAction: () -> Unit
) {
    // Width is 90% of the available width, capped at 380dp. For example, a 360dp screen gives
    // 324dp, and a 600dp screen gives 540dp, capped to 380dp.
    ModalDrawerSheet(Modifier.fillMaxWidth(0.9f).widthIn(max = 380.dp), drawerShape = RectangleShape, drawerContainerColor = preferences.paperColor.color) {
        // Runs the action once the drawer has finished closing.
        val closeAfter = { action: () -> Unit -> scope.launch { state.close(); action() } }
        // Each callback is remembered on the values it captures; closeAfter only uses scope and
        // state. This keeps the callbacks stable across recompositions, and they are rebuilt when
        // any key changes.
        HomeSidebar(
            store,
            remember(scope, state, onPageSelected) { { page: HomePage -> closeAfter { onPageSelected(page) } } },
            remember(scope, state, actions) { { page: PageId -> closeAfter { actions.openPage(page) } } },
            countsLabel(progress),
            remember(scope, state, onSidebarAction) { { closeAfter(onSidebarAction) } })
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
    // Saved state is keyed by the page name, so returning to a page restores its state. Two pages
    // with the same name would share one state.
    holder.SaveableStateProvider(layout.selected.name) {
        // Opening the drawer is launched in scope because DrawerState.open suspends.
        FeatureScreen(
            layout.selected,
            actions.openPage,
            actions.openFeature,
            onOpenDrawer = remember(scope, state) { { scope.launch { state.open() } } },
            onOpenPlanner = actions.openPlanner,
            store = store,
            onOpenTask = actions.openTask,
            onCreateTask = actions.createTask,
            onWeekMore = actions.weekMore,
            onOpenEntity = actions.openEntity,
            onOpenCalendar = actions.openCalendar,
            onCreateNote = actions.createNote,
            enabledPages = layout.enabled,
            onEnabledPagesChange = remember(preferences) { preferences::setEnabledPages })
    }
}
