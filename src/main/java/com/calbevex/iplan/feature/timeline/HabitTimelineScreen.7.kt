package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.data.LocalEntity

@Composable
internal fun backfillPanelContent(
    list: List<LocalEntity>,
    onPick: (FocusDraft) -> Unit,
    draft: FocusDraft,
    state: MutableState<Boolean>,
) {
    // Caps the panel at 320dp and scrolls inside it, so a long habit list cannot push the dialog
    // past that height.
    Column(
        modifier =
            Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())
    ) {
        for (e in list) {
            // Each button hands back a copy of the current draft with only entityId replaced, then
            // hides the panel; the pick is delivered before the panel closes.
            TextButton(
                onClick = {
                    onPick(draft.copy(entityId = e.id))
                    setBackfillVisible(state, false)
                }
            ) {
                Text(e.title)
            }
        }
        // With no entities, a message is shown in place of an empty column.
        if (list.isEmpty()) {
            Text("还没有开启计时的习惯")
        }
    }
}

@Composable
internal fun backfillPanelDismiss(state: MutableState<Boolean>) {
    // Hides the panel without calling onPick, so the draft stays as it was.
    TextButton(onClick = { setBackfillVisible(state, false) }) { Text(HabitTimelineStrings.Cancel) }
}

private fun backfillConfirm(onConfirm: (List<LocalEntity>) -> Unit, list: List<LocalEntity>, state: MutableState<List<LocalEntity>?>) {
    // The stored entries are reset to null before the callback runs; onConfirm still gets the list
    // passed in here, not the cleared state.
    setBackfillEntries(state, null)
    onConfirm(list)
}

private fun readHabitTimelineLong(state: State<Long>): Long = state.value

internal fun setHabitTimelineInt(state: MutableIntState, i: Int) { state.intValue = i }

private fun setHabitTimelineLong(state: MutableLongState, l: Long) { state.longValue = l }

private fun setHabitTimelineDraft(state: MutableState<FocusDraft>, d: FocusDraft) { state.value = d }

private fun setHabitTimelineEntry(state: MutableState<TimelineEntry?>, entry: TimelineEntry?) { state.value = entry }

private fun setHabitTimelineInt22(state: MutableIntState, i: Int) { state.intValue = i }

private fun setHabitTimelineInt26(state: MutableIntState, i: Int) { state.intValue = i }

private fun setFocusRecordDraft(state: MutableState<FocusDraft?>, d: FocusDraft?) { state.value = d }

private fun readTimelineDayOnRange(state: State<(TimeRange) -> Unit>): (TimeRange) -> Unit = state.value

private fun readTimelineDayRanges(state: State<List<TimeRange>>): List<TimeRange> = state.value

private fun readTimelineDayEntries(state: State<List<TimelineEntry>>): List<TimelineEntry> = state.value

private fun readTimelineDayDraft(state: State<FocusDraft?>): FocusDraft? = state.value

private fun setTimelineDayRange(state: MutableState<TimeRange?>, r: TimeRange?) { state.value = r }

private fun readTimelineDayLong(state: State<Long>): Long = state.value

private fun readTimelineDayOnRangeEdit(state: State<((TimeRange) -> Unit)?>): ((TimeRange) -> Unit)? = state.value

private fun readTimelineDayOnEntry(state: State<((TimelineEntry) -> Unit)?>): ((TimelineEntry) -> Unit)? = state.value

private fun setBackfillText(state: MutableState<String>, s: String) { state.value = s }

private fun setBackfillEntries(state: MutableState<List<LocalEntity>?>, list: List<LocalEntity>?) { state.value = list }
