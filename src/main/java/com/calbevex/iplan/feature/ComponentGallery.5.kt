package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.feature.task.PlanSelectionContentView
import com.calbevex.iplan.feature.task.PlanSelectionOption
import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.feature.task.TaskPriority
import com.calbevex.iplan.feature.task.TodoWeekGridView
import com.calbevex.iplan.feature.task.WeekTaskIndex
import com.calbevex.iplan.feature.task.currentWeekStart
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.BottomSheetHeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows one part of the ComponentGallery top-level functions: the plan selection
// sheet, the week task section and the small state helpers they use.
// Listed members used here, declared in other parts of the file:
// private fun getSampleEnabled(state: MutableState<Boolean>): Boolean
// private fun setSampleEnabled(state: MutableState<Boolean>, z: Boolean)
// private fun setStatus(state: MutableState<String>, s: String)
private fun showPlanSelectionSheet(state: BottomSheetContainerState, selectedPlan: MutableState<String>) {
    // The sheet is fixed at 360dp, and the flag its content receives decides whether it can be
    // pulled down to dismiss.
    state.show(
        title = "选择计划",
        height = BottomSheetHeight.Fixed(360.dp),
        content = { enabled ->
            val options = listOf(
                PlanSelectionOption(id = "sample-reading", name = "阅读计划", totalItemCount = 5, completedItemCount = 2),
                PlanSelectionOption(id = "sample-travel", name = "旅行准备", totalItemCount = 3, completedItemCount = 4),
            )
            val onSelect = remember(selectedPlan, state) {
                {
                        // Remembered on selectedPlan and state, so the sheet content keeps the
                        // same callback across recompositions.
                        id: String -> onPlanChosen(state, selectedPlan, id)
                }
            }
            PlanSelectionContentView(
                options = options,
                enablePullToDismiss = enabled,
                onSelect = onSelect,
            )
        },
    )
}

private fun onPlanChosen(state: BottomSheetContainerState, selectedPlan: MutableState<String>, id: String) {
    // The status is written before dismiss(), so the selection message is in place when the sheet
    // closes.
    setStatus(selectedPlan, "已选择演示计划：$id")
    state.dismiss()
}

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readStringList(state: MutableState<List<String>>): List<String> = state.value

private fun launchDrawerAction(scope: CoroutineScope, state: DrawerState) {
    // DrawerState.open() is a suspend function that runs the open animation, so it needs a
    // coroutine.
    scope.launch { state.open() }
}

private fun readTaskList(state: MutableState<List<TaskItem>>): List<TaskItem> = state.value

private fun readStringSet(state: MutableState<Set<String>>): Set<String> = state.value

private fun readSampleEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeSampleEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun TodoWeekSection(status: MutableState<String>, sampleEnabled: MutableState<Boolean>) {
    // This list is rebuilt on every recomposition. The second task has a 10:00 reminder on the
    // week start only while the sample flag is on.
    val weekTasks = listOf(
        TaskItem(title = "一个待安排的想法"),
        TaskItem(
            title = "本周的重要事项",
            priority = TaskPriority.Important,
            planDate = currentWeekStart().toString(),
            generatedFromRange = getSampleEnabled(sampleEnabled),
            reminderDate = if (getSampleEnabled(sampleEnabled)) currentWeekStart().atTime(10, 0).toString() else null,
        ),
    )
    // The index is rebuilt only when the new list differs from the one it was remembered with.
    val weekIndex = remember(weekTasks) { WeekTaskIndex(weekTasks) }
    val weekStart = currentWeekStart()
    val onTap = remember(status) {
        { _: String -> setStatus(status, "点击了任务") }
    }
    // Double tap flips the sample flag, which changes the second task, so the grid switches
    // between both versions.
    val onDoubleTap = remember(sampleEnabled) {
        { _: String -> setSampleEnabled(sampleEnabled, !getSampleEnabled(sampleEnabled)) }
    }
    // A null plan date is shown with the unscheduled label.
    val onAddTask = remember(status) {
        { planDate: String? -> setStatus(status, "新建任务：" + (planDate ?: "待安排")) }
    }
    val onDragPreview = remember(status) {
        { _: String, planDate: String? -> setStatus(status, "拖放预览：" + (planDate ?: "待安排")) }
    }
    val onOpenMore = remember(status) {
        { _: String?, _: String -> setStatus(status, "打开更多任务") }
    }
    TodoWeekGridView(
        weekIndex,
        null,
        weekStart,
        onTap = onTap,
        onDoubleTap = onDoubleTap,
        onAddTask = onAddTask,
        onDragPreview = onDragPreview,
        onOpenMore = onOpenMore,
        modifier = Modifier.fillMaxWidth().height(500.dp),
    )
}

private fun readCount(state: MutableIntState): Int = state.intValue
