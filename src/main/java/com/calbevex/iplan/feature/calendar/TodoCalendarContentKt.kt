package com.calbevex.iplan.feature.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.CalendarRoute
import com.calbevex.iplan.app.CalendarRouteKind
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.date.DateSelection
import java.time.LocalDate

// Callbacks and sheet content used by the calendar screen: presses and item clicks,
// plan creation, route creation, date-range edits and the project list.

// A press closes the sheet while an item is selected; otherwise it records where the press happened.
private fun onCalendarPressed(
    sheetState: BottomSheetContainerState,
    selectedItemId: MutableState<String?>,
    pressedDay: MutableState<Long?>,
    pressX: MutableFloatState,
    pressY: MutableFloatState,
    day: Long,
    x: Float,
    y: Float,
) {
    // While an item is selected, a press only dismisses the sheet and its position is not
    // recorded.
    if (selectedItemId.value != null) {
        sheetState.dismiss()
    } else {
        pressedDay.value = day
        pressX.floatValue = x
        pressY.floatValue = y
    }
}

private fun handleCalendarItemClick(
    kind: CalendarItemKind,
    id: String,
    time: Long,
    snapshot: CalendarSnapshot,
    onRouteRequested: (CalendarRoute) -> Unit,
    onTaskClick: (String) -> Unit,
    selectedItemId: MutableState<String?>,
) {
    when (kind) {
        CalendarItemKind.Task -> onTaskClick(id)
        CalendarItemKind.Note -> onRouteRequested(CalendarRoute(CalendarRouteKind.Note, noteId = id))
        CalendarItemKind.Plan -> {
            // A plan id missing from the snapshot is ignored. For a known plan, the selection is
            // cleared before routing.
            val plan = snapshot.plansById[id] ?: return
            selectedItemId.value = null
            onRouteRequested(CalendarRoute(CalendarRouteKind.PlanTasks, projectId = plan.listId, planId = id))
        }
        CalendarItemKind.Anniversary -> onRouteRequested(
            CalendarRoute(CalendarRouteKind.AnniversaryDay, startDate = LocalDate.ofEpochDay(time).toString()),
        )
    }
}

private fun configureCalendarView(
    view: PlanCalendarView,
    options: CalendarOptions,
    snapshot: CalendarSnapshot,
    store: LocalDataStore,
    ids: Set<String>,
    onTaskClick: (String) -> Unit,
    onRouteRequested: (CalendarRoute) -> Unit,
    selectedItemId: MutableState<String?>,
    planRangeStart: MutableState<Long?>,
    planRangeEnd: MutableState<Long?>,
    currentDate: MutableState<Long?>,
    tutorialStepView: MutableIntState,
    sheetState: BottomSheetContainerState,
    isCreatingPlan: MutableState<Boolean>,
    previewRange: MutableState<CalendarRange?>,
    hoveredPlanBarId: MutableState<String?>,
    pendingSheetContentId: MutableState<String?>,
    pendingSelectedColorIndex: MutableState<Int?>,
    selectedColorIndex: Int,
    newPlanStartDate: MutableState<Long?>,
    newPlanEndDate: MutableState<Long?>,
    selectedPlanProject: LocalEntity?,
    createdPlanProject: LocalEntity?,
) {
    view.onItemClicked = { kind, id, time ->
        handleCalendarItemClick(kind, id, time, snapshot, onRouteRequested, onTaskClick, selectedItemId)
    }
    view.onPlanRangeChanged = { id, range -> saveRange(store, ids, planRangeStart, planRangeEnd, id, range) }
    // The layout callback is set only during the first tutorial steps (below 4) and when ids is
    // not empty. Each layout pass advances the tutorial step by one.
    view.onLayoutReady = if (options.tutorialStep < 4 && ids.isNotEmpty()) {
        { tutorialStepView.intValue += 1 }
    } else {
        null
    }
    view.setData(
        snapshot,
        selectedItemId.value,
        currentDate.value,
        !store.busy && !isCreatingPlan.value && previewRange.value == null,
    )
    view.planWheelPreview = previewRange.value
    // The pending colour shows only while the sheet is open for an existing plan, the hovered bar
    // is the selected item, and the top sheet entry is the pending content. Otherwise the
    // committed colour is used.
    val stablePendingColorIndex = if (
        sheetState.visible &&
        !isCreatingPlan.value &&
        hoveredPlanBarId.value == selectedItemId.value &&
        pendingSheetContentId.value != null &&
        (sheetState.entries.lastOrNull()?.id == pendingSheetContentId.value)
    ) {
        pendingSelectedColorIndex.value ?: selectedColorIndex
    } else {
        selectedColorIndex
    }
    // The plan colour is drawn only when both projects are known.
    view.selectedPlanColor = if (selectedPlanProject != null && createdPlanProject != null) {
        stablePendingColorIndex
    } else {
        null
    }
    view.createPreview = if (newPlanStartDate.value != null && newPlanEndDate.value != null) {
        CalendarRange(newPlanStartDate.value!!, newPlanEndDate.value!!)
    } else {
        null
    }
}

private fun clearPeriodPlanIfMissing(selectedPeriodPlanId: MutableState<String?>, selectedItemId: MutableState<String?>, store: LocalDataStore) {
    // The period plan selection is always dropped. The item selection is dropped only when it no
    // longer names an existing period plan.
    selectedPeriodPlanId.value = null
    if (store.snapshot.find(CoreKind.PeriodPlan, selectedItemId.value) == null) {
        selectedItemId.value = null
    }
}

private fun onDateSelectionChanged(
    planId: String,
    isStart: Boolean,
    range: CalendarRange,
    selectedItemId: MutableState<String?>,
    store: LocalDataStore,
    ids: Set<String>,
    planRangeStart: MutableState<Long?>,
    planRangeEnd: MutableState<Long?>,
    selection: DateSelection,
): Boolean {
    selection.startDate?.let { start ->
        val day = start.toEpochDay()
        // The range is saved only if the edited plan is still the selected item.
        if (selectedItemId.value == planId) {
            val updated = if (isStart) {
                // The new start is capped at end - 1, so the range always keeps at least one day.
                // With an end of 15, picking day 20 as the start gives start 14.
                CalendarRange(start = minOf(day, range.end - 1), end = range.end)
            } else {
                // The end is exclusive, so picking day 12 stores end 13. A day before the start is
                // raised to start + 1, which keeps one day.
                CalendarRange(start = range.start, end = maxOf(day + 1, range.start + 1))
            }
            saveRange(store, ids, planRangeStart, planRangeEnd, planId, updated, "date")
        }
    }
    // This always returns false, whether or not anything was saved.
    return false
}

private fun startPlanCreation(
    time: Long,
    hoverDateMillis: MutableState<Long?>,
    newPlanStartDate: MutableState<Long?>,
    newPlanEndDate: MutableState<Long?>,
    ids: Set<String>,
    selectedPlanProject: MutableState<String?>,
    projectId: MutableState<String?>,
    store: LocalDataStore,
    draftPlanTitle: MutableState<String?>,
    isCreatingPlan: MutableState<Boolean>,
    calendarView: MutableState<PlanCalendarView?>,
) {
    hoverDateMillis.value = null
    newPlanStartDate.value = time
    // A new plan starts as a single day, because the end is exclusive.
    newPlanEndDate.value = time + 1
    selectProjectForPlan(
        ids,
        selectedPlanProject,
        newPlanStartDate,
        newPlanEndDate,
        projectId,
        store,
        draftPlanTitle,
        isCreatingPlan,
        calendarView,
    )
}

private fun createTaskAt(
    onRouteRequested: (CalendarRoute) -> Unit,
    routeSnapshot: State<CalendarSnapshot>,
    snapshot: CoreSnapshot,
    date: Long,
    createdAt: MutableState<Long?>,
) {
    createAt(onRouteRequested, routeSnapshot, snapshot, createdAt, CalendarRouteKind.Task, date)
}

private fun createNoteAt(
    onRouteRequested: (CalendarRoute) -> Unit,
    routeSnapshot: State<CalendarSnapshot>,
    snapshot: CoreSnapshot,
    date: Long,
    createdAt: MutableState<Long?>,
) {
    createAt(onRouteRequested, routeSnapshot, snapshot, createdAt, CalendarRouteKind.Note, date)
}

private fun createAnniversaryAt(
    onRouteRequested: (CalendarRoute) -> Unit,
    routeSnapshot: State<CalendarSnapshot>,
    snapshot: CoreSnapshot,
    date: Long,
    createdAt: MutableState<Long?>,
) {
    createAt(onRouteRequested, routeSnapshot, snapshot, createdAt, CalendarRouteKind.Anniversary, date)
}

private fun openCreatedRange(
    onRouteRequested: (CalendarRoute) -> Unit,
    newPlanStartDate: MutableState<Long?>,
    newPlanEndDate: MutableState<Long?>,
    isCreatingPlan: MutableState<Boolean>,
    isEditingPlan: MutableState<Boolean>,
    calendarView: MutableState<PlanCalendarView?>,
) {
    // Both values are read before clearCreating receives these states, so the route is built from
    // the range held at this point.
    val start = newPlanStartDate.value
    val end = newPlanEndDate.value
    clearCreating(
        newPlanStartDate,
        newPlanEndDate,
        isCreatingPlan,
        isEditingPlan,
        calendarView,
    )
    // If either bound is missing, creation state is still cleared but nothing is opened.
    if (start == null || end == null) return
    onRouteRequested(
        CalendarRoute(
            kind = CalendarRouteKind.Task,
            startDate = LocalDate.ofEpochDay(start).toString(),
            endDate = if (end - 1 > start) LocalDate.ofEpochDay(end - 1).toString() else null,
        ),
    )
}

private fun markTutorialStepDoneAndNotify(preferences: AppPreferences, calendar: CalendarOptions) {
    // The other calendar options are kept by copy and only the step is raised.
    preferences.updateCalendar(calendar.copy(tutorialStep = calendar.tutorialStep + 1))
}

@Composable
private fun ColumnScope.renderProjectPlanList(
    snapshot: CoreSnapshot,
    store: LocalDataStore,
    selectedPeriodPlanId: MutableState<String?>,
    selectedItemId: MutableState<String?>,
    projectId: MutableState<String?>,
    newPlanStartDate: MutableState<Long?>,
    newPlanEndDate: MutableState<Long?>,
) {
    val projects = snapshot.get(CoreKind.Project)
    // The hint appears above the list, and the list still renders when it is empty.
    if (projects.isEmpty()) Text("请先创建计划本")
    LazyColumn {
        items(projects, key = { it.id }) { project ->
            SuperItemRow(
                title = project.title,
                type = SuperItemType.RightTextWithArrow(
                    onClick = {
                        createPlan(
                            newPlanStartDate,
                            newPlanEndDate,
                            projectId,
                            store,
                            selectedPeriodPlanId,
                            selectedItemId,
                            project.id,
                        )
                    },
                ),
                enabled = !store.busy,
            )
        }
    }
}
