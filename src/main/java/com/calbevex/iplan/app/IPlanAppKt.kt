package com.calbevex.iplan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.account.PrewarmMembershipAtStartup
import com.calbevex.iplan.feature.update.AndroidUpdateController
import com.calbevex.iplan.ui.components.rememberDismissInput
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun IPlanApp() {
    val viewModel = androidx.lifecycle.viewmodel.compose.viewModel<LocalDataStore>()
    val updateController = androidx.lifecycle.viewmodel.compose.viewModel<AndroidUpdateController>()
    // Runs on every lifecycle start, so each return to the foreground calls onForeground again;
    // stopping needs no undo.
    androidx.lifecycle.compose.LifecycleStartEffect(updateController) {
        updateController.onForeground()
        onStopOrDispose { }
    }
    CloudLifecycle(viewModel)
    // `collectAsStateWithLifecycle`, not `collectAsState`: the space snapshot
    // stream is only collected while the lifecycle is at least started.
    val spaceState by remember(viewModel) {
        // Only the space id and the empty/non-empty flag pass on, so snapshots that change neither
        // do not recompose the shell.
        viewModel.snapshots
            .map { snapshot -> SpaceContentState(spaceId = snapshot.spaceId, hasData = snapshot.entities.isNotEmpty()) }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(
        initialValue = remember(viewModel) {
            // Seeded from the current snapshot so the first frame matches the store.
            SpaceContentState(
                viewModel.snapshot.spaceId,
                viewModel.snapshot.entities.isNotEmpty(),
            )
        },
    )
    val spaceId = spaceState.spaceId
    // Ready needs a space id plus either data already on hand, or a finished load without an
    // error, so an empty space that loaded cleanly still counts as ready.
    val homeScreenReady = spaceId.isNotEmpty() && (spaceState.hasData || !viewModel.loading && viewModel.refreshError == null)
    // Re-creates the space shell whenever the active space changes.
    key(spaceId.ifEmpty { viewModel.cloudState.space.id }) {
        IPlanSpaceApp(viewModel, spaceId, homeScreenReady, updateController)
    }
    // Sits outside the keyed block, so switching spaces does not restart it.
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
    val context = LocalContext.current
    // The application context outlives this activity.
    val preferences = remember { AppPreferences(context.applicationContext) }
    val navController = rememberNavController()
    val dismissInput = rememberDismissInput()
    val navigator = remember(navController, preferences, dismissInput) { AppNavigator(navController, preferences, dismissInput) }
    val drawerState = androidx.compose.material3.rememberDrawerState(androidx.compose.material3.DrawerValue.Closed)
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    CompositionLocalProvider(
        LocalDataStoreOwner provides viewModel,
        LocalAppPreferences provides preferences,
    ) {
        IPlanSpaceContent(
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

internal val LaunchIconSize =       96.dp

internal val LaunchIconCornerRadius = 22.dp
