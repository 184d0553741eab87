package com.calbevex.iplan.app

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.navigation.NavBackStackEntry
import com.calbevex.iplan.R
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.guide.StartupVideoTutorials
import com.calbevex.iplan.feature.guide.VideoTutorialDialog
import com.calbevex.iplan.feature.guide.countsLabel
import com.calbevex.iplan.feature.update.AndroidUpdateController
import com.calbevex.iplan.feature.update.AndroidUpdateDialog
import com.calbevex.iplan.ui.theme.AppColor
import kotlinx.serialization.json.Json

// Decodes the JSON picker result stored on the back stack entry; null when absent or malformed.
@Composable
private fun rememberPickerResult(entry: NavBackStackEntry): PickerResult? {
    val state by entry.savedStateHandle.getStateFlow<String?>("pickerResult", null).collectAsState()
    return remember(state) { state?.let { runCatching { Json.decodeFromString<PickerResult>(it) }.getOrNull() } }
}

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
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val saveableStateHolder = rememberSaveableStateHolder()
    val progress = preferences.videoTutorialProgress
    val homeLayout = preferences.homeLayout
    // The tutorial starts only with no refresh or store error and with the drawer both settled and
    // heading closed, so it never opens while the drawer is open or mid-animation.
    val shouldPresentTutorial = canStartVideoTutorial &&
        store.refreshError == null &&
        store.error == null &&
        drawerState.currentValue == DrawerValue.Closed &&
        drawerState.targetValue == DrawerValue.Closed
    // Keyed on both values, so a change in progress reruns the check while the tutorial is
    // allowed.
    LaunchedEffect(shouldPresentTutorial, progress) {
        if (shouldPresentTutorial) StartupVideoTutorials.presentIfNeeded(progress)
    }
    ModalNavigationDrawer(
        drawerContent = {
            rootDrawerContent(
                preferences = preferences,
                store = store,
                scope = scope,
                drawerState = drawerState,
                openHomePage = openHomePage,
                actions = actions,
                progress = progress,
                openVideoTutorials = openVideoTutorials,
            )
        },
        drawerState = drawerState,
        scrimColor = AppColor.backgroundScrim,
    ) {
        rootContent(saveableStateHolder, homeLayout, actions, scope, drawerState, store, preferences)
    }
    // Errors hide the current tutorial without dismissing it, so it reappears once they clear.
    val tutorial = if (store.refreshError == null && store.error == null) StartupVideoTutorials.current else null
    if (tutorial != null) {
        // The primary button reads "ok" when no candidates remain after this one, otherwise
        // "next".
        VideoTutorialDialog(
            descriptor = tutorial,
            markWatched = progress::markWatched,
            dismissErrors = { StartupVideoTutorials.dismiss() },
            onWillDismissWatchedVideo = { StartupVideoTutorials.advance(progress) },
            primaryButtonTextResource = if (StartupVideoTutorials.candidates(progress).isEmpty()) {
                R.string.video_guide_ok
            } else {
                R.string.video_guide_next
            },
            counts = countsLabel(progress),
            viewFullTutorials = {
                StartupVideoTutorials.dismiss()
                openVideoTutorials()
            },
        )
    }
    // The update dialog waits for the same conditions as the tutorial and for no tutorial to be
    // showing, so the two dialogs never appear together.
    if (shouldPresentTutorial && canPresentUpdate && StartupVideoTutorials.current == null) AndroidUpdateDialog(updates)
}
