package com.calbevex.iplan.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.feature.NoteEditorScreen
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.anniversary.AnniversaryDetailScreen
import com.calbevex.iplan.feature.calendar.CalendarAnniversaryDayScreen
import com.calbevex.iplan.feature.task.TaskDetailScreen
import com.calbevex.iplan.feature.task.WeekViewTaskItemView
import com.calbevex.iplan.feature.todo.PlanTaskListScreen
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.SuperItemGroup
import java.time.LocalDate

@Composable
private fun CalendarRouteContent(
    entry: NavBackStackEntry,
    route: CalendarRoute,
    store: LocalDataStore,
    actions: ScreenActions,
) {
    val picker = rememberPickerResult(entry)
    // Remembered per back stack entry so the same lambda is kept across recompositions. It sets
    // the stored picker result to null once a screen has used it.
    val clearPicker = remember(entry) {
        { entry.savedStateHandle["pickerResult"] = null }
    }

    when (route.kind) {
        CalendarRouteKind.Task -> TaskDetailScreen(
            id = route.entityId,
            date = route.startDate,
            store = store,
            actions = actions,
            picker = picker,
            onClearPicker = clearPicker,
            listId = route.listId,
            endDate = route.endDate,
        )
        CalendarRouteKind.PlanTasks -> PlanTaskListScreen(
            listId = route.listId,
            store = store,
            actions = actions,
            planId = route.planId,
        )
        CalendarRouteKind.Note -> NoteEditorScreen(
            id = route.entityId,
            actions = actions,
            date = route.startDate,
            picker = picker,
            onClearPicker = clearPicker,
        )
        // Only a picker result with request id "anniversaryRemark" reaches this screen. Any other
        // pending result is passed as null.
        CalendarRouteKind.Anniversary -> AnniversaryDetailScreen(
            id = route.entityId,
            date = route.startDate,
            actions = actions,
            pickedRemark = picker?.takeIf { it.requestId == "anniversaryRemark" }?.value,
            onClearPickerRemark = clearPicker,
        )
        // This kind needs a start date. A route without one throws here.
        CalendarRouteKind.AnniversaryDay -> CalendarAnniversaryDayScreen(
            date = route.startDate!!,
            actions = actions,
        )
    }
}

@Composable
private fun AnimatedContentScope.WeekTasksContent(
    store: LocalDataStore,
    preferences: AppPreferences,
    actions: ScreenActions,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<WeekTasksRoute>()
    WithScreenSnapshot(store) {
        val selectedDate = route.date?.let(LocalDate::parse)
        // A selected date outside the given week becomes the start of the shown range.
        val weekStart = selectedDate
            ?.takeIf { it < LocalDate.parse(route.weekStart) || it > LocalDate.parse(route.weekStart).plusDays(6) }
            ?: LocalDate.parse(route.weekStart)
        // Bucket 0 holds undated tasks and buckets 1 to 7 hold the days from weekStart, so a date
        // 3 days after weekStart gives index 4. A date moved to weekStart always gives index 1,
        // and no date gives 0.
        val selectedIndex = selectedDate?.let { (it.toEpochDay() - weekStart.toEpochDay()).toInt() + 1 } ?: 0
        val completedOnPlan = preferences.calendar.completedOnPlan
        val selectedPlannerIds = store.selectedPlannerIds
        // This reads the system clock and default time zone on every composition.
        val today = LocalDate.now()
        val weekTasks = LocalCoreSnapshot.current.weekTasks
        // The buckets are rebuilt only when one of these keys changes, including today, so a day
        // change moves tasks between buckets.
        val items = remember(weekTasks, weekStart, selectedIndex, today, completedOnPlan, selectedPlannerIds) {
            weekTasks.buckets(
                start = weekStart,
                today = today,
                completedOnPlan = completedOnPlan,
                projectIds = selectedPlannerIds,
            )[selectedIndex]
        }
        // With no selected date this page lists bucket 0, so it uses the undated title.
        PageScaffold(title = selectedDate?.toString() ?: "待安排", onBack = actions.back) {
            if (items.isEmpty()) {
                EmptyState("这里暂时没有任务", "返回周视图继续安排。")
            } else {
                SuperItemGroup {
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
    WithScreenSnapshot(store) { PickerRouteContent(route, actions, navigator) }
}
