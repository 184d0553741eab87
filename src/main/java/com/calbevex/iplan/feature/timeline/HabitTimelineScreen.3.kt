package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import java.time.LocalDate

private val DayLabelHeight = 42.dp

// Content of one pager page: a row of day labels above one timeline column per visible day.
@Composable
private fun PagerScope.HabitTimelinePage(
    anchorDay: MutableLongState,
    visibleDays: MutableIntState,
    selectedDate: LocalDate,
    selectedColor: Color,
    entries: List<TimelineEntry>,
    focusedEntry: TimelineEntry?,
    entryColor: Color,
    dayHeight: Float,
    onDraftChange: (FocusDraft?) -> Unit,
    draftState: MutableState<FocusDraft?>,
    entryState: MutableState<TimelineEntry?>,
    store: LocalDataStore,
    sheetState: com.calbevex.iplan.ui.components.BottomSheetContainerState,
    onRecordSelected: (LocalEntity) -> Unit,
    page: Int,
) {
    // The pager is centred on page 50000, which shows the anchor day.
    val start = LocalDate.ofEpochDay(anchorDay.longValue).plusDays((page - 50000).toLong())
    // Dates run oldest to newest and end on start, so start is the rightmost column. With three
    // visible days and start on the 10th, the columns are the 8th, 9th and 10th. A visibleDays of
    // zero gives no columns.
    val dates = (0 until visibleDays.intValue).map { offset ->
        start.minusDays((visibleDays.intValue - offset - 1).toLong())
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(DayLabelHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            dates.forEach { date ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Month and day print without padding, so 7 March shows as 3/7. Only the day
                    // equal to selectedDate gets selectedColor.
                    Text(
                        text = "${date.monthValue}/${date.dayOfMonth}",
                        color = if (date == selectedDate) selectedColor else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
        // The weight gives the day columns all height left below the fixed label row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            dates.forEach { date ->
                val range = TimeRange(date.startSeconds(), date.plusDays(1).startSeconds())
                val filtered = entries.filter { entry ->
                    val original = draftState.value?.original
                    // The record being edited by the draft is left out so only the draft shows it.
                    // Entries without a record never match.
                    val isEditing = original != null && entry.record?.id == original.id
                    !isEditing && entry.range.intersects(range)
                }
                // The focused entry is added whenever it overlaps this day, even if the editing
                // filter would drop it.
                val dayEntries = filtered + listOfNotNull(focusedEntry?.takeIf { it.range.intersects(range) })
                // Occupied ranges come from the same list as the entries, so they include the
                // focused entry and skip the record under edit.
                TimelineDay(
                    range = range,
                    entries = dayEntries,
                    occupiedRanges = dayEntries.map { it.range },
                    selectedColor = entryColor,
                    draft = draftState.value,
                    timelineHeight = dayHeight,
                    modifier = Modifier.weight(1f),
                    onEntryClick = { clicked ->
                        entryState.value = clicked
                    },
                    onEmptySlotClick = { initialRange ->
                        onDraftChange(FocusDraft(initialRange))
                    },
                    onRecordSelected = { record ->
                        handleRecordSelected(store, sheetState, onDraftChange, onRecordSelected, record)
                    },
                    setDraft = { range ->
                        draftState.value = draftState.value?.copy(range)
                    },
                )
            }
        }
    }
}
