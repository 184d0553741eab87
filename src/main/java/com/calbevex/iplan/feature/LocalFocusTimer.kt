/*
 * Renders a focus page that lists focus-enabled, unarchived habits from the shared snapshot and
 * lets the user pick one while no timer runs. One button starts or stops that habit's timer
 * through the data store, and elapsed time is shown only while a timer is running.
 */
package com.calbevex.iplan.feature

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.habit.elapsedLabel
import com.calbevex.iplan.feature.habit.rememberHabitTime
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType

@Composable
fun LocalFocusTimer(
    id: String?,
    actions: ScreenActions,
) {
    val store = LocalDataStoreOwner.current
    val snapshot = LocalCoreSnapshot.current
    // Archived habits are dropped even when their focus flag is set.
    val habits = snapshot.get(CoreKind.Habit).filter { it.flag("is_enable_focus_function") && !it.flag("is_archived") }
    val running = store.runningHabit
    // Keyed on id, so a new incoming id resets the pick, and a user pick lasts until then.
    var selectedId by remember(id) { mutableStateOf(id) }
    // A running habit takes priority over the pick; with selectedId "b" absent from the list, this
    // falls back to habits[0], and it is null when no habits remain.
    val current = habits.firstOrNull { it.id == (running?.habitId ?: selectedId) } ?: habits.firstOrNull()
    val now by rememberHabitTime(running)

    PageScaffold("专注", onBack = actions.back) {
        Text(running?.let { it.elapsedLabel(now) } ?: "00:00:00", style = MaterialTheme.typography.headlineLarge)
        // The picker is hidden while a timer runs.
        if (running == null) SuperItemGroup {
            habits.forEach { habit ->
                SuperItemRow(
                    habit.title,
                    SuperItemType.Checkbox(habit.id == current?.id, onCheckedChange = { selectedId = habit.id }),
                )
            }
        }
        // The running habit's id is used directly, even if that habit is no longer in the filtered
        // list.
        val targetId = running?.habitId ?: current?.id
        if (targetId != null) {
            // A single button toggles the timer, disabled while store.busy is true; its label
            // depends on whether running is null.
            Button(onClick = { store.toggleHabitTimer(targetId) }, enabled = !store.busy) {
                Text(if (running == null) "开始计时" else "结束计时")
            }
        }
    }
}
