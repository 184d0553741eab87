package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import java.time.Instant
import kotlin.math.max
import kotlin.math.min

// Backfill panel of the habit timeline: title row, entity and range rows,
// the error text, and the confirm action with its overlap check.
@Composable
private fun BackfillPanelBody(
    store: LocalDataStore,
    draft: FocusDraft,
    entity: LocalEntity?,
    save: () -> Unit,
    snapshot: CoreSnapshot,
    resolveOverlaps: (List<LocalEntity>) -> Unit,
    overlaps: MutableState<List<LocalEntity>>,
    close: () -> Unit,
    editRange: (Boolean) -> Unit,
    entityPickerShown: MutableState<Boolean>,
    backfillError: MutableState<String?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A draft with no original is a new backfill, not an edit.
            Text(if (draft.original == null) "补录专注" else "编辑专注", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(close) { Text("取消") }
        }
        SuperItemGroup {
            BackfillPanelGroupContent(entity, draft, editRange, entityPickerShown)
        }
        backfillError.value?.let { error -> Text(error, color = MaterialTheme.colorScheme.error) }
        val confirm: () -> Unit = remember(draft, store, entity, save, snapshot, resolveOverlaps, overlaps) {
            {
                val range = draft.range
                val now = Instant.now().epochSecond
                val runHabit = store.runningHabit
                // Validate the draft before saving; members also get checked against existing focus records.
                backfillError.value = when {
                    entity == null -> "请选择开启计时的习惯"
                    // The range is in seconds, so 60 means one minute.
                    range.end - range.start < 60 -> "专注至少需要一分钟"
                    range.end > now -> "不能补录未来时间"
                    // A habit with no stop time counts as running until now; millis are divided by
                    // 1000 to match the draft's seconds.
                    runHabit != null && range.intersects(TimeRange(runHabit.startedAtMillis / 1000, (runHabit.stoppedAtMillis ?: System.currentTimeMillis()) / 1000)) -> "不能覆盖正在计时的区间"
                    else -> null
                }
                if (backfillError.value == null) {
                    val saved = store.cloudState.membership
                    // Only active members get the overlap check; everyone else saves directly.
                    if (saved?.active == true) {
                        val overlapping = snapshot[CoreKind.FocusRecord].filter {
                            // Records lacking start_at or duration are skipped instead of failing
                            // the check.
                            val start = it.number("start_at") ?: return@filter false
                            val end = start + (it.number("duration") ?: return@filter false)
                            // Half-open overlap test: a record ending exactly where the draft
                            // starts does not count, e.g. record 100–160 and draft 160–220 give
                            // max 160 < min 160, false. The edited record itself is excluded so it
                            // never conflicts with its own old range.
                            it.id != draft.original?.id && max(start, range.start.toDouble()) < min(end, range.end.toDouble())
                        }
                        if (overlapping.isEmpty()) {
                            // With no conflicts, members still save through resolveOverlaps, with
                            // an empty list.
                            resolveOverlaps(emptyList())
                        } else {
                            // Conflicts are only stored here; nothing is saved until they are
                            // resolved.
                            overlaps.value = overlapping
                        }
                    } else save()
                }
            }
        }
        Button(confirm, Modifier.fillMaxWidth(), enabled = !store.busy) { Text("保存") }
    }
}

@Composable
private fun ColumnScope.BackfillPanelGroupContent(
    entity: LocalEntity?,
    draft: FocusDraft,
    editRange: (Boolean) -> Unit,
    entityPickerShown: MutableState<Boolean>,
) {
    val title = entity?.title
    val textWithArrow = remember { { entityPickerShown.value = true } }
    SuperItemRow("关联习惯", SuperItemType.RightTextWithArrow(title, onClick = textWithArrow))
    val startText = formatTime(draft.range.start, "M/d HH:mm")
    // true edits the start, false the end.
    val arrow = remember(editRange) { { editRange(true) } }
    SuperItemRow("开始", SuperItemType.RightTextWithArrow(startText, onClick = arrow))
    val text = formatTime(draft.range.end, "M/d HH:mm")
    val arrow2 = remember(editRange) { { editRange(false) } }
    SuperItemRow("结束", SuperItemType.RightTextWithArrow(text, onClick = arrow2))
}
