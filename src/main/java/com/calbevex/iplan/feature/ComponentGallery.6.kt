package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.PickerKind
import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.ui.theme.IPlanColors

private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning value notifies Compose, so composables that read this state recompose.
 */
private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getStringState(state: MutableState<String>): String = state.value

private fun getSetState(state: MutableState<Set<String>>): Set<String> = state.value

// Opens the picker for the given kind; the time zone picker starts with a preset zone.
private fun invokePickerKind(function: (PickerKind, String, String) -> Unit, kind: PickerKind) {
    // The kind's title is passed through; every kind except TimeZone gets an empty third argument.
    function(kind, kind.title, if (kind == PickerKind.TimeZone) "Asia/Shanghai" else "")
}

/**
 * Labels one gallery entry: monospace name, secondary-coloured description, then the sample.
 */
@Composable
private fun ComponentSample(
    name: String,
    description: String,
    content: @Composable () -> Unit,
) {
    // spacedBy adds 10 dp only between children, not before the first or after the last.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = name,
            style = MaterialTheme.typography.titleMedium,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = description,
            style = MaterialTheme.typography.labelMedium,
            color = IPlanColors.secondary,
        )
        // Content comes last, so the sample sits below the description with the same 10 dp gap as
        // the text lines.
        content()
    }
}

/**
 * Writing intValue stores the Int without boxing; the other MutableIntState setters below work the
 * same way.
 */
private fun setIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setStringListState(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setStringState(state: MutableState<String>, value: String) { state.value = value }

private fun setNestedIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setNestedStringListState(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setTaskListState(state: MutableState<List<TaskItem>>, value: List<TaskItem>) { state.value = value }

private fun setSetState(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

private fun setInnerIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setNestedStringState(state: MutableState<String>, value: String) { state.value = value }

private fun setNestedSetState(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

private fun setLevelState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setStepState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setSlotState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setRowState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setNameState(state: MutableState<String>, value: String) { state.value = value }

private fun setDescriptionState(state: MutableState<String>, value: String) { state.value = value }

private fun setLocationState(state: MutableState<String>, value: String) { state.value = value }

private fun setCodeState(state: MutableState<String>, value: String) { state.value = value }

private fun setLabelState(state: MutableState<String>, value: String) { state.value = value }
