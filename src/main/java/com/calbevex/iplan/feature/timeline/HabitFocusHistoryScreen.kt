/*
 * Lists focus records newest first, with a row of tabs that narrows the list to one habit, and
 * lets the user delete a record by swiping it. The selected habit id drives both the record filter
 * and the highlighted tab. A swipe does not delete anything by itself: it only sets
 * deletingRecord, which opens a confirmation dialog. The dialog then clears that state and hands
 * the delete to the data store's write.
 */
package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.IPlanCard

/**
 * Reads habits and focus records from the current core snapshot on every recomposition, so a
 * deletion written through the store shows up once the snapshot changes.
 */
@Composable
fun HabitFocusHistoryScreen(id: String?, actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    val store = LocalDataStoreOwner.current
    // number() can return null (see the duration fallback below), and sortedBy puts null
    // sort_order values before every numbered habit.
    val habits = snapshot.get(CoreKind.Habit).sortedBy { it.number("sort_order") }
    // Keyed on id, so a new id passed in replaces the saved selection. Otherwise the choice
    // survives configuration changes. Null means the 全部 tab.
    var selectedHabitId by rememberSaveable(id) { mutableStateOf<String?>(id) }
    // Plain remember, so a pending confirmation is lost if the activity is recreated. A non-null
    // value is what shows the dialog.
    var deletingRecord by remember { mutableStateOf<LocalEntity?>(null) }
    // When two records share a start_at, the one with the larger id comes first. For example, ids
    // "b" and "a" list as b, then a.
    val records = snapshot.get(CoreKind.FocusRecord)
        .filter { selectedHabitId == null || it.text("habit_id") == selectedHabitId }
        .sortedWith(compareByDescending<LocalEntity> { it.number("start_at") }.thenByDescending { it.id })
    PageScaffold(
        title = "专注明细",
        onBack = actions.back
    ) {
        // Tab 0 is 全部, so each habit's tab sits one place after its list index. A habit at index 2
        // maps to tab 3. A null or unknown selection gives -1 + 1 = 0.
        val tabIndex = habits.indexOfFirst { it.id == selectedHabitId } + 1
        PrimaryScrollableTabRow(selectedTabIndex = tabIndex.coerceAtLeast(0)) {
            Tab(
                selected = selectedHabitId == null,
                onClick = { selectedHabitId = null },
                text = { Text("全部") }
            )
            habits.forEach { habit ->
                Tab(
                    selected = habit.id == selectedHabitId,
                    onClick = { selectedHabitId = habit.id },
                    text = { Text(habit.title) }
                )
            }
        }
        // Only checks the filtered list. Rows dropped later for lacking a time range are not
        // counted here.
        if (records.isEmpty()) {
            EmptyState(
                title = "没有专注记录",
                message = "计时或补录后的专注会显示在这里。"
            )
        }
        records.forEach { record ->
            val range = record.timeRange() ?: return@forEach
            // Ties each row's swipe state to its record id, so when the list is filtered or a
            // record is deleted, no row picks up another record's swipe state.
            key(record.id) {
                // Because confirmValueChange always returns false, the row snaps back after every
                // swipe. Cancelling the dialog therefore needs no state reset.
                val dismissState = rememberSwipeToDismissBoxState(
                    confirmValueChange = { value ->
                        // Swiping only asks for confirmation; the row itself never settles dismissed.
                        if (value == SwipeToDismissBoxValue.EndToStart) {
                            deletingRecord = record
                        }
                        false
                    }
                )
                // With start-to-end disabled, only a leftward swipe reveals the error-coloured
                // delete background, with its icon aligned to the end.
                SwipeToDismissBox(
                    state = dismissState,
                    backgroundContent = {
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(MaterialTheme.colorScheme.errorContainer)
                                .padding(horizontal = 20.dp),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = "删除",
                                tint = MaterialTheme.colorScheme.onErrorContainer
                            )
                        }
                    },
                    enableDismissFromStartToEnd = false
                ) {
                    IPlanCard {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weighted column takes the space left after the duration text, so
                            // a long title is cut with an ellipsis rather than pushing the
                            // duration off the row.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    text = focusTitle(record, snapshot),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Only the start carries a date. The end uses HH:mm alone, giving
                                // a line like start date and time, a dash, then the end clock
                                // time.
                                Text(
                                    text = "${formatTime(range.start, "yyyy/M/d HH:mm")} – ${formatTime(range.end, "HH:mm")}",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            Text(
                                durationText(record.number("duration")?.toLong() ?: 0),
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
        }
    }
    // The captured record keeps the target after deletingRecord is cleared. The confirm button is
    // disabled while store.busy, so a second write cannot start before the first one finishes.
    deletingRecord?.let { record ->
        AlertDialog(
            onDismissRequest = { deletingRecord = null },
            title = { Text("删除专注记录？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deletingRecord = null
                        store.write { repository -> repository.delete(record.type, record.id) }
                    },
                    enabled = !store.busy
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingRecord = null }) {
                    Text("取消")
                }
            }
        )
    }
}
