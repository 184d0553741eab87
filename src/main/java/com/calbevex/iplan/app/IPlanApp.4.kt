package com.calbevex.iplan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.feature.LongTextEditScreen
import com.calbevex.iplan.feature.NoteEditorScreen
import com.calbevex.iplan.feature.PageScreen
import com.calbevex.iplan.feature.PickerScreen
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.anniversary.AnniversaryCategoriesScreen
import com.calbevex.iplan.feature.anniversary.AnniversaryCategoryEditor
import com.calbevex.iplan.feature.anniversary.AnniversaryDetailScreen
import com.calbevex.iplan.feature.anniversary.AnniversaryRemarkScreen
import com.calbevex.iplan.feature.task.TaskDetailScreen
import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
private fun PickerRouteContent(route: PickerRoute, actions: ScreenActions, navigator: AppNavigator) {
    // Tagging the value with the route's requestId lets the opening screen tell which picker
    // answered.
    PickerScreen(route, actions.back) { value -> navigator.finishPicker(PickerResult(route.requestId, value)) }
}

@Composable
private fun WithScreenSnapshot(store: LocalDataStore, content: @Composable () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED.
    val snapshot = store.snapshots.collectAsStateWithLifecycle()
    LocalCoreSnapshot.Provide(snapshot, content)
}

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
    // Clears the "pickerResult" entry in this back-stack entry's saved state, so a result the
    // screen has already applied is not handed to it again.
    val clearPickerResult = { entry.savedStateHandle["pickerResult"] = null }
    when (page) {
        // Detail and editor share one screen: the id fills the first slot for TaskDetail and the
        // last slot for TaskEditor, and the other slot is null.
        PageId.TaskDetail, PageId.TaskEditor -> TaskDetailScreen(
            id.takeIf { page != PageId.TaskEditor }, presetDate, store, actions, pickerResult, clearPickerResult,
            id.takeIf { page == PageId.TaskEditor },
        )
        // The remark is read once per back-stack entry, not on every recomposition.
        PageId.TaskRemark -> LongTextEditScreen(
            "备注", remember(entry) { actions.readRemark() }, "添加备注", "确认备注", actions.back,
            { actions.finishPicker(PickerResult("remark", it)) },
        )
        PageId.AnniversaryRemark -> AnniversaryRemarkScreen(
            id, remember(entry) { actions.readRemark() }, store, actions.back,
            { actions.finishPicker(PickerResult("anniversaryRemark", it)) },
        )
        PageId.NoteEditor -> NoteEditorScreen(id, actions, presetDate, pickerResult, presetCategoryId, clearPickerResult)
        // Only a result tagged "anniversaryRemark", the id the remark page sends, reaches this
        // screen; results from other pickers are dropped.
        PageId.AnniversaryDetail, PageId.AnniversaryEditor -> AnniversaryDetailScreen(
            id, presetDate, actions, pickerResult?.takeIf { it.requestId == "anniversaryRemark" }?.value, clearPickerResult,
        )
        PageId.AnniversaryCategories -> AnniversaryCategoriesScreen(actions)
        PageId.AnniversaryCategoryEditor -> AnniversaryCategoryEditor(id, actions)
        else -> PageScreen(page, id, actions, preferences, pickerResult, clearPickerResult)
    }
}
