package com.calbevex.iplan.feature.calendar

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calbevex.iplan.app.CalendarRoute
import com.calbevex.iplan.app.CalendarRouteKind
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import java.time.LocalDate
import java.util.UUID

private fun readLongValue(state: MutableLongState): Long = state.longValue

private fun readDoubleValue(state: MutableDoubleState): Double = state.doubleValue

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFirstText(state: MutableState<String?>): String? = state.value

private fun readPendingDate(state: MutableState<Long?>): Long? = state.value

private fun readFirstFloat(state: MutableFloatState): Float = state.floatValue

private fun readSecondFloat(state: MutableFloatState): Float = state.floatValue

private fun readFirstInt(state: MutableIntState): Int = state.intValue

private fun readSecondInt(state: MutableIntState): Int = state.intValue

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondText(state: MutableState<String?>): String? = state.value

private fun readThirdText(state: MutableState<String?>): String? = state.value

private fun readFourthText(state: MutableState<String?>): String? = state.value

private fun readFirstCount(state: MutableState<Int?>): Int? = state.value

private fun readSecondCount(state: MutableState<Int?>): Int? = state.value

private fun readFifthText(state: MutableState<String?>): String? = state.value

private fun readOptionalFlag(state: MutableState<Boolean?>): Boolean? = state.value

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingStart(state: MutableState<Long?>): Long? = state.value

private fun readPendingEnd(state: MutableState<Long?>): Long? = state.value

private fun readCreateMenuVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeCreateMenuVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProjectPickerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeProjectPickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingProject(state: MutableState<String?>): String? = state.value

private fun readPendingOpId(state: MutableState<String?>): String? = state.value

private fun readPendingLabel(state: MutableState<String?>): String? = state.value

private fun readPlanView(state: MutableState<PlanCalendarView?>): PlanCalendarView? = state.value

private fun readSixthText(state: MutableState<String>): String = state.value

private fun readThirdInt(state: MutableIntState): Int = state.intValue

private fun readRange(state: MutableState<CalendarRange?>): CalendarRange? = state.value

private fun clearCreating(
    pendingStart: MutableState<Long?>,
    pendingEnd: MutableState<Long?>,
    createMenuVisible: MutableState<Boolean>,
    projectPickerVisible: MutableState<Boolean>,
    planView: MutableState<PlanCalendarView?>,
) {
    // Resets all in-progress creation state.
    writePendingStart(pendingStart, null)
    writePendingEnd(pendingEnd, null)
    writeCreateMenuVisible(createMenuVisible, false)
    writeProjectPickerVisible(projectPickerVisible, false)
    // The create preview is cleared only if a plan view exists.
    readPlanView(planView)?.createPreview = null
}

// Starts a tracked write unless the store is busy or the previous operation has not finished yet.
private fun write(
    store: LocalDataStore,
    pendingOpId: MutableState<String?>,
    pendingOpLabel: MutableState<String?>,
    value: String,
    action: suspend (CoreRepository) -> String?,
) {
    // A busy store drops the request instead of queueing it.
    if (store.busy) return
    // No new write starts while the previous operation id already has an entry in
    // operationResults.
    readPendingOpId(pendingOpId)?.let { if (store.operationResults.containsKey(it)) return }
    // Each write gets a fresh id, and its result is looked up in operationResults under that id.
    val opId = UUID.randomUUID().toString()
    // The id and label are stored before the write starts, so they are in place before any result
    // for that id can be looked up.
    writePendingOpId(pendingOpId, opId)
    writePendingLabel(pendingOpLabel, value)
    store.writeTracked(opId, action)
}

private fun saveRange(
    store: LocalDataStore,
    projectIds: Set<String>,
    pendingOpId: MutableState<String?>,
    pendingOpLabel: MutableState<String?>,
    planId: String,
    range: CalendarRange,
    operationName: String = "range",
    expectedPlan: LocalEntity? = null,
) {
    // An unknown plan id does nothing.
    val plan = store.snapshot.find(CoreKind.PeriodPlan, planId) ?: return
    // Plans outside the given project set are never rescheduled.
    if (plan.text("project_id") !in projectIds) return
    val taskListId = plan.text("task_list_id")
    // The range 19000 until 19003 is stored as epoch days 19000 through 19002.
    write(store, pendingOpId, pendingOpLabel, operationName) { repository ->
        // The range end is exclusive, the stored end date is inclusive.
        repository.schedulePlan(
            taskListId = taskListId,
            periodPlanId = planId,
            start = LocalDate.ofEpochDay(range.start),
            end = LocalDate.ofEpochDay(range.end - 1),
            expectedPlan = expectedPlan,
        )
        // Rescheduling reports no result string.
        null
    }
}

private fun createPlan(
    pendingStart: MutableState<Long?>,
    pendingEnd: MutableState<Long?>,
    pendingProject: MutableState<String?>,
    store: LocalDataStore,
    pendingOpId: MutableState<String?>,
    pendingOpLabel: MutableState<String?>,
    projectId: String,
) {
    // Both pending ends are needed; if either is missing, nothing is created.
    val start = readPendingStart(pendingStart) ?: return
    // Unlike saveRange, this end is passed through without subtracting one.
    val end = readPendingEnd(pendingEnd) ?: return
    // The project is recorded even if write then skips because the store is busy.
    writePendingProject(pendingProject, projectId)
    // Each new plan gets one of six colours at random.
    write(store, pendingOpId, pendingOpLabel, "create") { repository ->
        repository.createCalendarPlan(
            projectId = projectId,
            name = "新计划",
            colorArgb = listOf(0xF15151L, 0xF0950DL, 0xFFDB59L, 0x73B86DL, 0x72A5F3L, 0xC6DFC8L).random(),
            start = LocalDate.ofEpochDay(start),
            end = LocalDate.ofEpochDay(end),
        )
    }
}

private fun selectProjectForPlan(
    projectIds: Set<String>,
    createMenuVisible: MutableState<Boolean>,
    pendingStart: MutableState<Long?>,
    pendingEnd: MutableState<Long?>,
    pendingProject: MutableState<String?>,
    store: LocalDataStore,
    pendingOpId: MutableState<String?>,
    pendingOpLabel: MutableState<String?>,
    projectPickerVisible: MutableState<Boolean>,
) {
    writeCreateMenuVisible(createMenuVisible, false)
    // Exactly one project creates the plan directly. Zero or several projects open the picker
    // instead.
    projectIds.singleOrNull()
        ?.let { createPlan(pendingStart, pendingEnd, pendingProject, store, pendingOpId, pendingOpLabel, it) }
        ?: run { writeProjectPickerVisible(projectPickerVisible, true) }
}

private fun createAt(
    emit: (CalendarRoute) -> Unit,
    calendarSnapshot: State<CalendarSnapshot?>,
    snapshot: CoreSnapshot,
    pendingDate: MutableState<Long?>,
    kind: CalendarRouteKind,
    date: Long,
) {
    // LocalDate.toString gives the ISO form, e.g. 2024-03-05.
    val day = LocalDate.ofEpochDay(date).toString()
    // Plans covering the day whose task list is not archived.
    val plans =
        readSnapshot(calendarSnapshot)?.plans?.filter { plan ->
            plan.start <= date &&
                plan.end > date &&
                snapshot.find(CoreKind.TaskList, plan.listId)?.flag("is_archived") != true
        }.orEmpty()
    // The pending date is cleared before the route is emitted.
    writePendingDate(pendingDate, null)
    // A list id is passed only for task routes when exactly one unarchived plan covers the day.
    // Without a calendar snapshot, no plans match and the list id is null.
    emit(
        CalendarRoute(
            kind = kind,
            date = day,
            listId = plans.singleOrNull()?.listId.takeIf { kind == CalendarRouteKind.Task },
        ),
    )
}
