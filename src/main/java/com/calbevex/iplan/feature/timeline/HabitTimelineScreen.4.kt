package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.localDataStoreOwner
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.habit.RecordBenefit
import com.calbevex.iplan.feature.habit.showRecordBenefit
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.pageWindowInsets
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Declared in the rest of this file:
//   fun focusDraftToText(scope: SaverScope, draft: FocusDraft?): String
//   fun focusDraftFromText(text: String): FocusDraft?
//   fun minuteFloor(seconds: Double): Long
//   fun minuteCeiling(seconds: Long): Long
//   fun LocalDate.startSeconds(): Long
//   fun LocalEntity.timeRange(): TimeRange?
//   @Composable fun BackfillPanel(draft: FocusDraft, onChange: (FocusDraft) -> Unit, onBack: () -> Unit, onMembership: () -> Unit)
//   suspend fun PagerState.scrollToNextPage()

private val FocusDraftSaver =
    Saver<FocusDraft?, String>({ focusDraftToText(this, it) }, { focusDraftFromText(it) })

@Composable
fun FocusRecordEditorScreen(id: String?, actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    val storeOwner = localDataStoreOwner.current
    val record = snapshot.find(CoreKind.FocusRecord, id)
    val initial = remember(id) {
        val today = minuteFloor(Instant.now().epochSecond.toDouble())
        val runningStart = storeOwner.runningHabit?.startedAtMillis
        // The gap search ends at whichever is earlier, now or the running habit's start (millis
        // turned into seconds), so a backfill never overlaps the session in progress.
        val boundary = minOf(today, runningStart?.let { minuteFloor(it / 1_000.0) } ?: Long.MAX_VALUE)
        val existing = record?.timeRange()
        if (record != null && existing != null) {
            FocusDraft(
                TimeRange(
                    minuteFloor(existing.start.toDouble()),
                    maxOf(minuteFloor(existing.start.toDouble()) + 60, minuteCeiling(existing.end)),
                ),
                record.text("habit_id"),
                record,
            )
        } else {
            val habit = snapshot.find(CoreKind.Habit, id)
            // An id that names neither a focus record nor a habit gives a null draft, and the
            // screen shows only an empty scaffold.
            if (id != null && habit == null) {
                null
            } else {
                val more = latestGap(boundary, snapshot.get(CoreKind.FocusRecord).mapNotNull { it.timeRange() })
                more?.let { g -> FocusDraft(g, habit?.id) }
            }
        }
    }
    // The draft survives recreation through the text Saver. Initial is only used when nothing was
    // restored, and a new id starts over.
    val state = rememberSaveable(id, stateSaver = FocusDraftSaver) { mutableStateOf(initial) }
    val draft = state.value
    if (draft == null) {
        PageScaffold("专注记录", actions.back) { }
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().pageWindowInsets(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BackfillPanel(draft, { state.value = it }, actions.back) { actions.openPage(PageId.Membership) }
    }
}

private fun recordEditTap(
    store: LocalDataStore,
    state: BottomSheetContainerState,
    set: (FocusDraft?) -> Unit,
    open: (PageId) -> Unit,
    record: LocalEntity,
) {
    val membership = store.cloudState.membership
    // Editing an existing record needs an active membership. Otherwise the benefit sheet is shown
    // and it leads to the membership page.
    if (membership == null || !membership.active) {
        state.showRecordBenefit(RecordBenefit.FocusEdit) { open(PageId.Membership) }
        return
    }
    val range = record.timeRange() ?: return
    val start = minuteFloor(range.start.toDouble())
    set(FocusDraft(TimeRange(start, maxOf(start + 60, minuteCeiling(range.end))), record.text("habit_id"), record))
}

private fun draftEditTap(
    state: BottomSheetContainerState,
    draft: FocusDraft,
    open: (PageId) -> Unit,
) {
    state.showRecordBenefit(
        if (draft.original == null) RecordBenefit.FocusBackfill else RecordBenefit.FocusEdit,
    ) { open(PageId.Membership) }
}

private fun gapPick(
    instant: Long,
    entries: List<TimelineEntry>,
    scope: CoroutineScope,
    set: (FocusDraft?) -> Unit,
    selectedDay: MutableLongState,
    pager: PagerState,
) {
    val gap = latestGap(instant, entries.map { it.range }) ?: return
    // SelectedDay is set to the epoch day after the gap's start day. For example, a gap starting
    // on day 19000 stores 19001.
    selectedDay.longValue =
        Instant.ofEpochSecond(gap.start).atZone(ZoneId.systemDefault())
            .toLocalDate()
            .plusDays(1)
            .toEpochDay()
    scope.launch { pager.scrollToNextPage() }
    set(FocusDraft(gap))
}

private fun latestGap(end: Long, records: List<TimeRange>): TimeRange? {
    val zone = ZoneId.systemDefault()
    // Subtracting one second puts an end exactly at midnight on the day before, not on an empty
    // new day.
    var day = Instant.ofEpochSecond(end - 1).atZone(zone).toLocalDate()
    val startBoundary = records.minOfOrNull { it.start }
    // The scan stops one day before the earliest record. That day is free, so with records the
    // search always succeeds once the scan starts. With no records, only the end day is tried.
    val boundary = startBoundary?.let { Instant.ofEpochSecond(it).atZone(zone).toLocalDate().minusDays(1) } ?: day
    // Latest-ending records come first, so each one found bounds the free span that ends at the
    // current cursor.
    val sortedRecords = records.sortedByDescending { it.end }
    while (day >= boundary) {
        val dayStart = day.startSeconds()
        var dayEnd = minOf(end, day.plusDays(1).startSeconds())
        for (record in sortedRecords) {
            if (record.start >= dayEnd || record.end <= dayStart) continue
            val segmentStart = maxOf(dayStart, minuteCeiling(record.end))
            if (dayEnd - segmentStart >= 60) {
                // The proposal is capped at one hour ending at dayEnd. For example, a record
                // ending 15:00 and a dayEnd of 18:00 give 17:00–18:00.
                return TimeRange(maxOf(segmentStart, dayEnd - 3_600), dayEnd)
            }
            // Nothing fit after this record, so the cursor moves back to its start.
            dayEnd = minOf(dayEnd, minuteFloor(record.start.toDouble()))
        }
        if (dayEnd - dayStart >= 60) {
            return TimeRange(maxOf(dayStart, dayEnd - 3_600), dayEnd)
        }
        day = day.minusDays(1)
    }
    return null
}

// Free span around [anchor] within [day], bounded by the neighbouring records and [maximumEnd];
// null when the anchor lies inside a record or the span is shorter than a minute.
internal fun gapAt(anchor: Long, day: TimeRange, maximumEnd: Long, records: List<TimeRange>): TimeRange? {
    if (anchor in day.start until minOf(day.end, maximumEnd)) {
        if (records.any { anchor in it.start until it.end }) return null
        val previousEnd = records.filter { it.end <= anchor }.maxOfOrNull { it.end }
        val gapStart = maxOf(day.start, previousEnd ?: day.start)
        val nextStart = records.filter { it.start > anchor }.minOfOrNull { it.start }
        val gapEnd = minOf(day.end, maximumEnd, nextStart ?: day.end)
        // The edges are rounded inward, so the result never reaches into a neighbouring record.
        val range = TimeRange(minuteCeiling(gapStart), minuteFloor(gapEnd.toDouble()))
        if (range.end - range.start >= 60) {
            return range
        }
    }
    return null
}
