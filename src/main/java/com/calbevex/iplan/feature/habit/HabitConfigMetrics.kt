/*
 * Lets the user create, rename and delete the metrics attached to a habit. Create runs in a bottom
 * sheet and edit runs in a dialog, and both reuse one pair of name and unit text fields. Both
 * flows refuse a name that another metric of the same habit already uses. Each save goes through
 * writeTracked under a generated operation id. An effect waits until that id shows up in the
 * store's operationResults, then consumes it and closes the sheet or dialog.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.R
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.IPlanTextField
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.theme.AppColor

import java.util.UUID

import kotlinx.serialization.json.JsonPrimitive

/**
 * Returns true when another metric of the habit has a matching name. Names are compared only after
 * both sides pass through normalizedMetricName. Passing exceptId leaves the metric being edited
 * out of the check.
 */
private fun hasMetricName(
    snapshot: CoreSnapshot,
    habitId: String,
    name: String,
    exceptId: String? = null
): Boolean {
    val target = normalizedMetricName(name)
    return snapshot.related(CoreKind.HabitMetric, "habit_id", habitId)
        .any { it.id != exceptId && normalizedMetricName(it.text("name")) == target }
}

/**
 * Trims both values, so "  km " is stored as "km". Trimming happens only here, at save time, so
 * the live duplicate check sees the raw typed text.
 */
private fun metricFields(name: String, unit: String): Map<String, JsonPrimitive> = mapOf(
    "name" to JsonPrimitive(name.trim()),
    "unit" to JsonPrimitive(unit.trim())
)

/**
 * The save button stays disabled while the name is blank, while the name duplicates an existing
 * metric, or while habit config is not writable. The new record is built from a draft patched with
 * the trimmed fields and the habit_id.
 */
internal fun BottomSheetContainerState.showHabitConfigMetricCreate(
    habitId: String,
    title: String,
    saveLabel: String,
    store: LocalDataStore
) {
    // These are plain states, not remembered ones. They live as long as this show call because the
    // sheet's lambdas capture them.
    val name = mutableStateOf("")
    val unit = mutableStateOf("")
    // One id per opened sheet ties the tracked write to the result that closes it.
    val requestId = UUID.randomUUID().toString()
    show(title, trailingAction = {
        ButtonAction(
            title = saveLabel,
            icon = AppIcon.Check,
            enabled = name.value.isNotBlank() &&
                !hasMetricName(store.snapshot, habitId, name.value) &&
                store.habitConfigWritable,
            onClick = {
                val fields = metricFields(name.value, unit.value) + ("habit_id" to JsonPrimitive(habitId))
                store.writeTracked(requestId) { repository ->
                    repository.save(repository.draft(CoreKind.HabitMetric).patch(fields), true)
                    null
                }
            }
        )
    }) { interactive ->
        val saved = requestId in store.operationResults
        // The effect is keyed on saved, so it reruns only when the result appears.
        LaunchedEffect(saved) {
            if (saved) {
                // Consuming the result before dismissing keeps the stale id out of
                // operationResults.
                store.consumeOperation(requestId)
                dismiss()
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(MetricFormInset),
            verticalArrangement = Arrangement.spacedBy(MetricFieldGap)
        ) {
            HabitConfigMetricFields(
                name = name.value,
                unit = unit.value,
                enabled = interactive && store.habitConfigWritable,
                onName = { name.value = it },
                onUnit = { unit.value = it }
            )
            if (name.value.isNotBlank() && hasMetricName(store.snapshot, habitId, name.value))
                InlineNotice(stringResource(R.string.name_already_exists))
        }
    }
}

/**
 * Shows either the edit dialog or the delete confirmation, depending on deleteConfirmation. Every
 * button here is disabled when writable is false.
 */
@Composable
fun HabitConfigMetricEdit(metric: LocalEntity, writable: Boolean, onDismiss: () -> Unit) {
    val store = LocalDataStoreOwner.current
    // Keying on metric.id resets the typed values when a different metric is passed in, and keeps
    // them across recreation.
    val name = rememberSaveable(metric.id) { mutableStateOf(metric.text("name")) }
    val unit = rememberSaveable(metric.id) { mutableStateOf(metric.text("unit")) }
    val deleteConfirmation = rememberSaveable(metric.id) { mutableStateOf(false) }
    // The id survives recreation, so a result that arrives after a configuration change still
    // closes this dialog.
    val operationId = rememberSaveable(metric.id) { UUID.randomUUID().toString() }
    val saved = operationId in store.operationResults
    LaunchedEffect(saved) {
        if (saved) {
            store.consumeOperation(operationId)
            onDismiss()
        }
    }
    // The check leaves out this metric's own id. Saving "Distance" unchanged on the metric already
    // named "Distance" is therefore allowed.
    val duplicate = name.value.isNotBlank() &&
        hasMetricName(store.snapshot, metric.text("habit_id"), name.value, metric.id)
    val deleteLabel = stringResource(R.string.habit_config_action_delete)
    val cancelLabel = stringResource(R.string.habit_config_action_cancel)
    if (deleteConfirmation.value) {
        CenterActionDialog(
            title = stringResource(R.string.habit_metric_delete_confirm_title),
            message = stringResource(R.string.habit_metric_delete_confirm_message),
            actions = listOf(
                CenterDialogAction(deleteLabel, destructive = true, onClick = {
                    onDismiss(); store.write { it.delete(CoreKind.HabitMetric, metric.id) }
                }),
                CenterDialogAction(cancelLabel, onClick = onDismiss)
            ),
            onDismiss = onDismiss,
            enabled = writable
        )
    } else {
        // A tap outside the dialog closes it only when writable. Save is also disabled once saved
        // is true, which blocks a second write with the same operationId.
        AlertDialog(
            onDismissRequest = { if (writable) onDismiss() },
            confirmButton = { TextButton(onClick = {
                val fields = metricFields(name.value, unit.value)
                store.writeTracked(operationId) { repository ->
                    repository.save(metric.patch(fields), false)
                    null
                }
            }, enabled = name.value.isNotBlank() && !duplicate && writable && !saved) {
                Text(stringResource(R.string.habit_config_action_save))
            } },
            dismissButton = {
                Row {
                    TextButton(onClick = onDismiss, enabled = writable) { Text(cancelLabel) }
                    // Switches to the confirmation branch instead of deleting right away.
                    TextButton(onClick = { deleteConfirmation.value = true }, enabled = writable) {
                        Text(deleteLabel, color = AppColor.dangerRedColor)
                    }
                }
            },
            title = { Text(stringResource(R.string.habit_metric_edit_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(MetricFieldGap)) {
                    HabitConfigMetricFields(
                        name = name.value,
                        unit = unit.value,
                        enabled = writable,
                        onName = { name.value = it },
                        onUnit = { unit.value = it }
                    )
                    if (duplicate) InlineNotice(stringResource(R.string.name_already_exists))
                }
            }
        )
    }
}

/**
 * Emits the name field and then the unit field with no layout of its own. The caller's Column
 * spaces them.
 */
@Composable
private fun HabitConfigMetricFields(
    name: String,
    unit: String,
    enabled: Boolean,
    onName: (String) -> Unit,
    onUnit: (String) -> Unit
) {
    IPlanTextField(name, onName, stringResource(R.string.habit_metric_name), enabled = enabled)
    IPlanTextField(unit, onUnit, stringResource(R.string.habit_metric_unit), enabled = enabled)
}

/**
 * MetricFormInset pads only the create sheet. MetricFieldGap spaces the fields in both flows.
 */
private val MetricFormInset = 16.dp
private val MetricFieldGap = 12.dp
