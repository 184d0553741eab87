/*
 * Shows a dialog that creates a planner when summary is null, or renames it otherwise, saving
 * through a tracked store write. A per-session operation id ties that write to its entry in
 * store.operationResults. Once an entry appears, the effect consumes it, closes the dialog and
 * calls onCreateBlocked if the planner limit was hit.
 */
package com.calbevex.iplan.feature

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.PlannerSummary
import com.calbevex.iplan.ui.components.CenterInputDialog
import java.util.UUID

@Composable
fun PlannerNameDialog(
    summary: PlannerSummary?,
    store: LocalDataStore,
    onDismiss: () -> Unit,
    onCreateBlocked: () -> Unit,
) {
    val sessionKey = summary?.id
    val name = rememberSaveable(sessionKey) { mutableStateOf(summary?.title.orEmpty()) }
    // Regenerated only when sessionKey changes; being saveable, it survives recreation, so a
    // pending result can still be matched.
    val operationId = rememberSaveable(sessionKey) { UUID.randomUUID().toString() }
    val hasResult = store.operationResults.containsKey(operationId)
    LaunchedEffect(hasResult) {
        if (hasResult) {
            val createBlocked = store.operationResults[operationId] == PlannerLimitReached
            store.consumeOperation(operationId)
            onDismiss()
            if (createBlocked) onCreateBlocked()
        }
    }
    CenterInputDialog(
        title = if (summary == null) "新建计划本" else "重命名计划本",
        value = name.value,
        placeholder = "输入计划本名称",
        message = null,
        busy = store.busy || store.accountBusy || store.loading || hasResult,
        onDismiss = onDismiss,
        onValueChange = { name.value = it },
        onConfirm = {
            if (summary == null && !store.canCreatePlanner) {
                // If store.canCreatePlanner is false, creation is refused before any write.
                onDismiss()
                onCreateBlocked()
            } else {
                val title = name.value.trim()
                val hasPro = store.cloudState.membership?.active == true
                store.writeTracked(operationId) {
                    // A false result from savePlannerName is recorded as the limit marker, and
                    // success is recorded as null.
                    if (it.savePlannerName(sessionKey, title, hasPro)) null else PlannerLimitReached
                }
            }
        },
    )
}

private const val PlannerLimitReached = "planner_limit_reached"
