/*
 * Shows focus records and the running habit session as coloured blocks on a paged multi-day
 * timeline, and lets the user open, move, validate and save a backfill or edit draft.
 * HabitTimelineScreen holds the saved state: visible day count, anchor day, the open draft and the
 * inspected entry. It passes these down through DayPane, DayPage and HabitTimelinePage to
 * TimelineDay, which turns taps and long-press drags into inspections, new drafts or draft moves.
 * While a draft is open, BackfillPanel appears under the timeline; it checks the draft and either
 * saves it through the data store or shows the membership sheet. latestGap and gapAt work in epoch
 * seconds on whole-minute boundaries in the system time zone.
 */
package com.calbevex.iplan.feature.timeline

import android.app.TimePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.habit.RecordBenefit
import com.calbevex.iplan.feature.habit.rememberHabitTime
import com.calbevex.iplan.feature.habit.showRecordBenefit
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.IPlanFloatingAddButton
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.floatingControlShadow
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json


/**
 * Pager page index that shows the anchor day; it equals PAGE_COUNT / 2 by integer division
 * (100_001 / 2 = 50000).
 */
internal const val CenterPage = 50000

/**
 * Seconds in a minute; every time value in this file is epoch seconds, so this is the rounding
 * step and the shortest allowed focus.
 */
private const val Minute = 60L

internal val GestureThreshold = Dp(6f)

private val HourLabelWidth = Dp(46f)

private val BlockShape = RoundedCornerShape(Dp(7f))

/**
 * Shared by the day-count box above the hour labels and the date row of each pager page, so the
 * hour labels line up with the day columns.
 */
private val DayLabelHeight = Dp(42f)

// Persists the draft as JSON; an empty string stands for "no draft".
private val FocusDraftSaver: Saver<FocusDraft?, String> = Saver(
    save = { draft -> draft?.let { Json.encodeToString(FocusDraft.serializer(), it) } ?: "" },
    restore = { text -> text.takeIf { it.isNotEmpty() }?.let { Json.decodeFromString(FocusDraft.serializer(), it) } },
)

/**
 * Truncates to whole seconds, then floors to the minute; for example 125.9 becomes 125, then 120.
 */
internal fun minuteFloor(seconds: Double): Long = Math.floorDiv(seconds.toLong(), Minute) * Minute

// Rounds up to the next whole minute.
internal fun minuteCeiling(seconds: Long): Long = -Math.floorDiv(-seconds, Minute) * Minute

/**
 * Epoch second of this date's first moment in the device zone; consecutive calls give day bounds
 * that follow daylight-saving length changes.
 */
fun LocalDate.startSeconds(): Long = atStartOfDay(ZoneId.systemDefault()).toEpochSecond()

/**
 * Reads start_at and duration as numbers; a missing field, or a duration of zero or less, yields
 * null.
 */
fun LocalEntity.timeRange(): TimeRange? {
    val start = number("start_at") ?: return null
    val duration = number("duration") ?: return null
    val end = start + duration
    if (end <= start) return null
    // Start is truncated and end is rounded up; start 100.0 with duration 59.5 gives end 159.5,
    // stored as 100..160.
    return TimeRange(start.toLong(), ceil(end).toLong())
}

/**
 * Uses the record's own non-blank name first, then the linked habit's title, then the fixed
 * fallback label.
 */
fun focusTitle(record: LocalEntity, snapshot: CoreSnapshot): String {
    val name = record.text("name")
    if (name.isNotBlank()) return name
    return snapshot.find(CoreKind.Habit, record.text("habit_id"))?.title ?: "专注"
}

/**
 * Negative input counts as zero and leftover seconds are dropped; 3725 seconds is 62 minutes and
 * prints as 1 hour 2 minutes, while 59 seconds prints as 0 minutes.
 */
fun durationText(seconds: Long): String {
    val minutes = (seconds.coerceAtLeast(0L) / Minute)
    val hours = minutes / 60
    val rest = minutes % 60
    return if (hours > 0) "$hours 小时 $rest 分钟" else "$rest 分钟"
}

/**
 * Formats in the device zone and parses the pattern anew on each call.
 */
fun formatTime(seconds: Long, pattern: String): String =
    Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern(pattern))

/**
 * Odd page count so that the middle page, PAGE_COUNT / 2, leaves room to page about 50000 days
 * either way.
 */
private const val PAGE_COUNT = 100_001

/**
 * Focus timeline: a day pager over the focus records and the running habit
 * session, with a backfill panel below it and a bottom sheet on top.
 */
@Composable
fun HabitTimelineScreen(
    onPage: (PageId) -> Unit,
    todayRequest: Int,
    closeRequest: Int,
    onChrome: (TimelineChrome) -> Unit,
) {
    val store = LocalDataStoreOwner.current
    // Project the focus rows: the habit timeline only cares about focus_record.
    val snapshot = LocalCoreSnapshot.current
    // Every focus record row from the snapshot; entries below are rebuilt from it only when the
    // snapshot or theme colour changes.
    val focusRows = snapshot.get(CoreKind.FocusRecord)
    // Ticking clock; it closes the running session's range while it has no stop time.
    val running = store.runningHabit
    val now by rememberHabitTime(running)

    val today = LocalDate.now()
    // Saved across recreation; it starts at a week and the day-count label or a pinch switches it
    // between 3 and 7.
    val backDaysState = rememberSaveable { mutableIntStateOf(7) }
    val backDays by backDaysState
    // Starts at tomorrow; on the middle page the rightmost column shows this day, so today is the
    // second column from the right.
    val anchorState = rememberSaveable { mutableLongStateOf(today.plusDays(1).toEpochDay()) }
    var anchorEpochDay by anchorState
    // Saved as JSON through FocusDraftSaver so an open backfill or edit survives recreation.
    val draftState = rememberSaveable(stateSaver = FocusDraftSaver) { mutableStateOf<FocusDraft?>(null) }
    var backfillDraft by draftState
    // Plain remember, so the inspected entry is not restored after recreation.
    val entryState = remember { mutableStateOf<TimelineEntry?>(null) }
    var editEntry by entryState

    // The middle page shows the anchor day; paging moves one day per page.
    val dayPager = rememberPagerState(initialPage = PAGE_COUNT / 2) { PAGE_COUNT }
    val scope = rememberCoroutineScope()
    val bottomSheetState = rememberBottomSheetContainerState()
    // Day shown in the rightmost column of the current page: the anchor moved by the page offset
    // from the middle.
    val centerDay = anchorEpochDay + (dayPager.currentPage - PAGE_COUNT / 2)
    val windowEndDate = LocalDate.ofEpochDay(centerDay)
    // With backDays 7 and windowEndDate on the 10th, the window starts on the 4th.
    val windowStart = windowEndDate.minusDays(backDays - 1L)

    val primary = MaterialTheme.colorScheme.primary

    // Focus records with a valid range, coloured by their habit (as opaque RGB) or the theme primary.
    val entries = remember(snapshot, primary) {
        focusRows.mapNotNull { focus ->
            focus.timeRange()?.let { range ->
                val habit = snapshot.find(CoreKind.Habit, focus.text("habit_id"))
                // Keeps the low 24 bits of the habit colour and forces full alpha, so a stored
                // colour with any alpha value still draws opaque.
                val color = habit?.number("color")?.let { Color((it.toLong() and 0xFFFFFFL) or 0xFF000000L) } ?: primary
                TimelineEntry(range, focusTitle(focus, snapshot), color, focus)
            }
        }
    }
    // The session's end is its stop time or, while it runs, the ticking clock, so the block grows
    // as time passes; milliseconds are divided down to seconds.
    val runningRange = running?.let {
        TimeRange(
            it.startedAtMillis / 1000,
            (it.stoppedAtMillis ?: now) / 1000,
        )
    }
    val runningEntry = runningRange?.let {
        // runningRange is non-null only when running is, so running is set here.
        TimelineEntry(it, snapshot.find(CoreKind.Habit, running!!.habitId)?.title ?: "专注", primary)
    }

    // The latest moment a backfill may reach: the current minute, or the running session's start
    // minute if that is earlier.
    val nowMinute = minuteFloor(Instant.now().epochSecond.toDouble())
    val runningMinute = running?.let { minuteFloor(it.startedAtMillis / 1000.0) }
    val datumMinute = minOf(nowMinute, runningMinute ?: Long.MAX_VALUE)

    // Every open or close of a draft goes through here so the inspected-entry banner is dropped at
    // the same time.
    val editDraft = { draft: FocusDraft? ->
        editEntry = null   // opening or closing a draft drops any entry being edited
        backfillDraft = draft
    }
    // Title priority: editing an existing record, then a new backfill, then the first date of the
    // visible window.
    val title = when {
        backfillDraft?.original != null -> "编辑专注"
        backfillDraft != null -> "补录专注"
        else -> "${windowStart.year}年${windowStart.monthValue}月${windowStart.dayOfMonth}日"
    }

    // Reports the title, whether the today action is useful (no draft and today out of view), and
    // whether a draft is open, after each successful composition.
    SideEffect {
        onChrome(
            TimelineChrome(title, backfillDraft == null && today !in windowStart..windowEndDate, backfillDraft != null),
        )
    }
    // Requests arrive as counters. Storing the value seen at first composition means only later
    // increments act, and the saveable keeps a restored screen from replaying an old request.
    var todayTapSeen by rememberSaveable { mutableIntStateOf(todayRequest) }
    LaunchedEffect(todayRequest) {
        if (todayRequest != todayTapSeen) {
            todayTapSeen = todayRequest
            anchorEpochDay = LocalDate.now().plusDays(1).toEpochDay()
            dayPager.animateScrollToPage(PAGE_COUNT / 2)
        }
    }
    // Same counter scheme as the today request; a new value closes any open draft.
    var closeTapSeen by rememberSaveable { mutableIntStateOf(closeRequest) }
    LaunchedEffect(closeRequest) {
        if (closeRequest != closeTapSeen) {
            closeTapSeen = closeRequest
            editDraft(null)
        }
    }

    // Back is intercepted only while a draft is open, and closes it through editDraft.
    BackHandler(backfillDraft != null) { editDraft(null) }

    // The timeline takes all height left after the backfill panel, which is composed only while a
    // draft exists.
    Column(modifier = Modifier.fillMaxSize()) {
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            DayPane(
                datumMinute, entries, anchorState, scope, dayPager, editDraft, backDaysState, draftState,
                today, datumMinute, runningEntry, store, bottomSheetState, onPage, entryState,
            )
        }
        // Panel edits replace the draft directly; cancel goes through editDraft; the membership
        // action opens the record-benefit sheet on this screen's bottom sheet.
        backfillDraft?.let { draft ->
            BackfillPanel(draft, { backfillDraft = it }, { editDraft(null) }) { showSaveSheet(bottomSheetState, draft, onPage) }
        }
    }

    // Sheet input is disabled while the store reports a write in progress.
    BottomSheetContainerView(
        state = bottomSheetState,
        enabled = !store.busy,
        background = LocalAppPreferences.current.paperColor.color,
    )
}

// Content of the timeline's BoxWithConstraints: hour labels beside the day pager, the selected-entry
// banner and the add button.
@Composable
private fun BoxWithConstraintsScope.DayPane(
    datumMinute: Long,
    items: List<TimelineEntry>,
    anchorDay: MutableLongState,
    scope: CoroutineScope,
    pagerState: PagerState,
    onDraftChange: (FocusDraft?) -> Unit,
    visibleDays: MutableIntState,
    focusDraft: MutableState<FocusDraft?>,
    today: LocalDate,
    maximumEnd: Long,
    runningEntry: TimelineEntry?,
    dataStore: LocalDataStore,
    sheetState: BottomSheetContainerState,
    onPage: (PageId) -> Unit,
    selectedEntry: MutableState<TimelineEntry?>
) {
    // Height left for the 24 hours after the date row, held at 1dp or more so hourHeight is never
    // zero.
    val bodyHeight = (maxHeight - DayLabelHeight).coerceAtLeast(1.dp)
    // Each day is laid out as a fixed 24 equal hours of this height.
    val hourHeight = bodyHeight / 24f
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.width(HourLabelWidth)) {
            Box(modifier = Modifier.height(DayLabelHeight), contentAlignment = Alignment.Center) {
                // Tapping the day count toggles between 3 and 7 visible days; hidden while a focus draft is open.
                if (openDraft(focusDraft) == null) {
                    Text(
                        "${visibleDayCount(visibleDays)}天",
                        Modifier.clickable {
                            // Only two counts exist; any value other than 3 switches to 3 and 3
                            // switches to 7.
                            setVisibleDayCount(visibleDays, if (visibleDayCount(visibleDays) == 3) 7 else 3)
                        },
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Twelve labels at hours 0, 2, …, 22, each offset by its hour times hourHeight.
            Box(modifier = Modifier.height(bodyHeight)) {
                // One label every two hours.
                for (hour in 0 until 24 step 2) Text(String.format(Locale.ROOT, "%02d:00", hour), Modifier.offset(y = hourHeight * hour), style = MaterialTheme.typography.labelSmall)
            }
        }

        // The pointerInput key is the day count, so the pinch handler restarts whenever the count
        // changes.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().pointerInput(visibleDayCount(visibleDays)) {
                // Pinch out shows 3 days, pinch in shows 7.
                awaitEachGesture {
                    // Each gesture starts with no reference distance and no switch fired yet.
                    var initialDistance = 0f
                    var triggered = false
                    while (true) {
                        // Reading the Initial pass lets this handler see, and possibly consume,
                        // events before the pages' own tap and drag detectors, which read the Main
                        // pass.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val pointers = event.changes.filter { it.pressed }.map { it.position }
                        // When every finger is lifted the gesture ends and awaitEachGesture waits
                        // for the next one.
                        if (pointers.isEmpty()) break
                        // Any count other than two fingers clears the reference, so adding or
                        // lifting a finger starts a fresh pinch measurement.
                        if (pointers.size != 2) {
                            initialDistance = 0f
                            triggered = false
                            continue
                        }
                        val distance = hypot(pointers[0].x - pointers[1].x, pointers[0].y - pointers[1].y)
                        // The first two-finger frame sets the reference distance; fingers at the
                        // same point leave it at zero and the ratio stays 1.
                        if (initialDistance == 0f) initialDistance = distance
                        // Fingers starting 200px apart and spreading to 290px give 1.45, which
                        // crosses the 1.4 threshold.
                        val ratio = if (initialDistance != 0f) distance / initialDistance else 1f
                        when {
                            // Spreading fires once per pinch and only when more than 3 days are
                            // shown.
                            ratio > 1.4f -> {
                                if (!triggered && visibleDayCount(visibleDays) > 3) setVisibleDayCount(visibleDays, 3)
                                triggered = true
                            }
                            // Pinching in fires once and only from 3 days, switching to 7.
                            ratio < 0.7f -> {
                                if (!triggered && visibleDayCount(visibleDays) == 3) setVisibleDayCount(visibleDays, 7)
                                triggered = true
                            }
                            // Coming back near the starting spread re-arms the switch, so one
                            // continuous gesture can toggle more than once.
                            ratio in 0.9f..1.1f -> triggered = false
                        }
                        // Consume only a recognized pinch; other events keep flowing to the pages below.
                        if (triggered || ratio < 0.9f || ratio > 1.1f) event.changes.forEach { it.consume() }
                    }
                }
            }
        ) { page ->
            DayPage(
                anchorDay, visibleDays, today, maximumEnd, items, runningEntry, datumMinute, bodyHeight,
                onDraftChange, dataStore, sheetState, onPage, focusDraft, selectedEntry, this, page
            )
        }
    }

    // Banner for the entry last tapped on a day column, with its duration from the full range, not
    // the part on one day.
    inspectedEntry(selectedEntry)?.let { item ->
        Surface(modifier = Modifier.align(Alignment.TopCenter), shape = BlockShape, shadowElevation = 5.dp) { Text("${item.title} · ${durationText(item.range.end - item.range.start)}", modifier = Modifier.padding(12.dp)) }
    }
    // The add button is hidden while a draft is open, matching the day-count label.
    if (openDraft(focusDraft) == null) {
        IPlanFloatingAddButton(
            onClick = {
                proposeLatestGap(datumMinute, items, scope, onDraftChange, anchorDay, pagerState)
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
                .floatingControlShadow()
        )
    }
}

// Content of one pager page: a row of day labels above one timeline column per visible day.
@Composable
internal fun PagerScope.HabitTimelinePage(
    anchorDay: MutableLongState,
    visibleDays: MutableIntState,
    selectedDate: LocalDate,
    selectedColor: Color,
    entries: List<TimelineEntry>,
    focusedEntry: TimelineEntry?,
    entryColor: Color,
    dayHeight: Dp,
    maximumEnd: Long,
    onDraftChange: (FocusDraft?) -> Unit,
    draftState: MutableState<FocusDraft?>,
    entryState: MutableState<TimelineEntry?>,
    store: LocalDataStore,
    sheetState: com.calbevex.iplan.ui.components.BottomSheetContainerState,
    onRecordSelected: (PageId) -> Unit,
    page: Int,
) {
    // The pager is centred on page 50000, which shows the anchor day.
    val start = LocalDate.ofEpochDay(anchorDay.longValue).plusDays((page - CenterPage).toLong())
    // Days run oldest to newest and end at start; with anchor on the 10th, page 50000 and 7 days,
    // the columns are the 4th to the 10th, and page 50001 gives the 5th to the 11th.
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
                    // selectedDate is today when called from DayPage, so today's label uses the
                    // highlight colour.
                    Text(
                        text = "${date.monthValue}/${date.dayOfMonth}",
                        color = if (date == selectedDate) selectedColor else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            dates.forEach { date ->
                val range = TimeRange(date.startSeconds(), date.plusDays(1).startSeconds())
                // The record being edited is hidden, so only the draft preview stands for it on
                // the timeline.
                val filtered = entries.filter { entry ->
                    val original = draftState.value?.original
                    // Matching is by entity id, so a refreshed copy of the same record is still
                    // hidden.
                    val isEditing = original != null && entry.record?.id == original.id
                    !isEditing && entry.range.intersects(range)
                }
                // The running session is appended after the records for each day it touches; it
                // has no record, so it is drawn but not clickable.
                val dayEntries = filtered + listOfNotNull(focusedEntry?.takeIf { it.range.intersects(range) })
                // blocking is the ranges of all entries shown in this column, including the
                // running one, so a new range drawn by dragging cannot cover any of them.
                TimelineDay(
                    day = range,
                    entries = dayEntries,
                    blocking = dayEntries.map { it.range },
                    maximumEnd = maximumEnd,
                    draft = draftState.value,
                    height = dayHeight,
                    modifier = Modifier.weight(1f),
                    onInspect = { clicked -> entryState.value = clicked },
                    onCreate = { initialRange -> onDraftChange(FocusDraft(initialRange)) },
                    onEditRecord = { record -> handleRecordSelected(store, sheetState, onDraftChange, onRecordSelected, record) },
                    onMoveDraft = { moved -> draftState.value = draftState.value?.copy(range = moved) },
                )
            }
        }
    }
}

// Draws one day's hour lines, its entry blocks and the pending or draft block.
@Composable
private fun TimelineDay(
    day: TimeRange,
    entries: List<TimelineEntry>,
    blocking: List<TimeRange>,
    maximumEnd: Long,
    draft: FocusDraft?,
    height: Dp,
    modifier: Modifier,
    onInspect: (TimelineEntry) -> Unit,
    onCreate: (TimeRange) -> Unit,
    onEditRecord: (LocalEntity) -> Unit,
    onMoveDraft: (TimeRange) -> Unit
) {
    val gridColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.60f)
    val primary = MaterialTheme.colorScheme.primary
    // A range being drawn but not yet committed; it is cleared whenever the column moves to
    // another day.
    val pendingRange = remember(day) { mutableStateOf<TimeRange?>(null) }
    // The pointer handler outlives recompositions, so each value it reads sits behind
    // rememberUpdatedState and the handler always sees the latest one without restarting.
    val currentDraft = rememberUpdatedState(draft)
    val currentMoveDraft = rememberUpdatedState(onMoveDraft)
    val currentEntries = rememberUpdatedState(entries)
    val currentBlocking = rememberUpdatedState(blocking)
    val currentMaximumEnd = rememberUpdatedState(maximumEnd)
    val currentCreate = rememberUpdatedState(onCreate)
    val currentInspect = rememberUpdatedState(onInspect)
    // The keys other than day are state holders that keep the same identity, so in practice the
    // handler is rebuilt only for a new day.
    val pointerHandler = remember(day, currentDraft, currentEntries, currentInspect,
        currentMaximumEnd, currentBlocking, currentMoveDraft, pendingRange, currentCreate) {
        PointerInputEventHandler {
            // Seconds in this day; 86400 on most days, but 82800 or 90000 when daylight saving
            // starts or ends.
            val span = day.end - day.start
            // Maps a vertical position inside the day to a point in time.
            fun timeAt(y: Float): Long =
                day.start + (y.coerceIn(0f, size.height.toFloat()) / size.height * span).toLong()
            coroutineScope {
                launch {
                    // A tap picks the first entry whose range holds the tapped time, start
                    // inclusive, end exclusive; draft and pending previews are never picked.
                    detectTapGestures { offset ->
                        val time = timeAt(offset.y)
                        // At a height of 960px, y = 480 maps to span / 2, which is noon on a
                        // 24-hour day.
                        currentEntries.value
                            .firstOrNull { time >= it.range.start && time < it.range.end }
                            ?.let { currentInspect.value(it) }
                    }
                }
                // Drawing or moving starts only after a long press, so short swipes stay with the
                // pager.
                launch {
                    // Time under the finger at drag start; while a draft is moved it also tracks
                    // the last drag position.
                    var anchor = 0L
                    // Any drag that starts here clears the pending range first, and only an end
                    // with positive length opens a draft.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { offset ->
                            anchor = timeAt(offset.y)
                            pendingRange.value = null
                        },
                        onDragEnd = {
                            val range = pendingRange.value
                            pendingRange.value = null
                            if (range != null && range.end > range.start) currentCreate.value(range)
                        },
                        onDragCancel = { pendingRange.value = null },
                        onDrag = { change, _ ->
                            val time = timeAt(change.position.y)
                            val moving = currentDraft.value
                            if (moving != null) {
                                // Moves by the change since the previous drag event, so steps add
                                // up and the draft keeps its length; the result is not clamped to
                                // the day or to maximumEnd.
                                val shift = time - anchor
                                anchor = time
                                currentMoveDraft.value(
                                    TimeRange(moving.range.start + shift, moving.range.end + shift)
                                )
                            } else {
                                // End is capped at maximumEnd; anchor 09:00, finger at 10:30 and
                                // maximumEnd 10:00 give 09:00 to 10:00. An anchor after the cap
                                // gives end before start, which onDragEnd rejects.
                                val range = TimeRange(
                                    minOf(anchor, time),
                                    minOf(maxOf(anchor, time), currentMaximumEnd.value)
                                )
                                // A range that would cover any blocked range is not stored, so the
                                // pending range stays at the last size that fitted.
                                if (currentBlocking.value.none { it.intersects(range) }) {
                                    pendingRange.value = range
                                }
                            }
                        }
                    )
                }
            }
        }
    }
    // The pointer handler also restarts when a draft opens or closes, so drag mode switches
    // between drawing and moving.
    Box(modifier.height(height).pointerInput(day, draft != null, pointerHandler)) {
        // Twelve grid lines, one every two hours, at fractions 0, 2/24, …, 22/24 of the height.
        repeat(12) { hour ->
            Box(Modifier.offset(y = height * (hour * 2 / 24f)).fillMaxWidth().height(1.dp).background(gridColor))
        }
        // A range being drawn takes priority over the draft in the preview; either one is shown
        // only on days it touches.
        val preview = (pendingRange.value ?: draft?.range)
            ?.takeIf { it.intersects(day) }
            ?.let {
                // A range being drawn is labelled with its length, the draft with the fixed
                // backfill label.
                TimelineEntry(it,
                    if (pendingRange.value != null) durationText(it.end - it.start) else "补录",
                    primary)
            }
        (entries + listOfNotNull(preview)).forEach { entry ->
            val start = entry.range.start.coerceAtLeast(day.start)
            // Blocks that cross midnight are clipped, so each day draws only its own part.
            val end = entry.range.end.coerceAtMost(day.end)
            // Top is the clipped start's share of the day; 06:00 on a 24-hour day is a quarter of
            // the height.
            val top = height * ((start - day.start) / (day.end - day.start).toFloat())
            // Height uses the same share; blocks shorter than 4dp are raised to 4dp below so short
            // focuses stay visible.
            val blockHeight = height * ((end - start) / (day.end - day.start).toFloat())
            val block = Modifier.offset(y = top).fillMaxWidth()
                .height(blockHeight.coerceAtLeast(4.dp)).padding(horizontal = 1.dp)
                .background(entry.color.copy(alpha = .23f), BlockShape)
                .border(1.dp, entry.color.copy(alpha = .55f), BlockShape)
            val record = entry.record
            // Only record blocks are clickable, and only while no draft is open; preview and
            // running blocks ignore clicks.
            val entryModifier = if (record == null) Modifier else
                Modifier.clickable(enabled = draft == null) { onEditRecord(record) }
            Box(block.then(entryModifier)) {
                // Titles need more than 17dp of block height, so shorter blocks show colour only.
                if (blockHeight > 17.dp) {
                    Text(
                        entry.title, Modifier.padding(horizontal = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Opens a draft for a record id, a habit id, or no id, and shows the backfill panel as a page of
 * its own.
 */
@Composable
fun FocusRecordEditorScreen(id: String?, actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    val storeOwner = LocalDataStoreOwner.current
    val record = snapshot.find(CoreKind.FocusRecord, id)
    // Computed once per id; the cut-off is the current minute or the running session's start
    // minute, whichever is earlier.
    val initial = remember(id) {
        val nowMinute = minuteFloor(Instant.now().epochSecond.toDouble())
        val runningStart = storeOwner.runningHabit?.startedAtMillis
        // Sessions running since 09:42:30 with the clock at 10:05 give a cut-off of 09:42:00.
        val boundary = minOf(nowMinute, runningStart?.let { minuteFloor(it / 1_000.0) } ?: Long.MAX_VALUE)
        val existing = record?.timeRange()
        // A record 10:00:30 to 10:00:50 becomes 10:00 to 10:01: start floored, end rounded up to
        // at least one minute after the start.
        if (record != null && existing != null) {
            FocusDraft(
                TimeRange(
                    minuteFloor(existing.start.toDouble()),
                    maxOf(minuteFloor(existing.start.toDouble()) + Minute, minuteCeiling(existing.end)),
                ),
                record.text("habit_id"),
                record,
            )
        } else {
            // If the id names no record with a valid range, it is tried as a habit id.
            val habit = snapshot.find(CoreKind.Habit, id)
            // An id that names neither a usable record nor a habit gives no draft.
            if (id != null && habit == null) {
                null
            } else {
                // Otherwise the newest free span before the cut-off among all focus records is
                // proposed, linked to the habit if one was found.
                val gap = latestGap(boundary, snapshot.get(CoreKind.FocusRecord).mapNotNull { it.timeRange() })
                gap?.let { FocusDraft(it, habit?.id) }
            }
        }
    }
    // Saved with the same JSON saver; initial is used only when nothing is restored for this id.
    val state = rememberSaveable(id, stateSaver = FocusDraftSaver) { mutableStateOf(initial) }
    val draft = state.value
    // With no draft, only an empty scaffold with the back action is shown.
    if (draft == null) {
        PageScaffold("专注记录", actions.back) { }
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().pageWindowInsets(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Here the membership action opens the membership page instead of a sheet.
        BackfillPanel(draft, { state.value = it }, actions.back) { actions.openPage(PageId.Membership) }
    }
}

/**
 * Called when a record block is clicked: members get an edit draft for it, everyone else gets the
 * record-benefit sheet.
 */
private fun handleRecordSelected(
    store: LocalDataStore,
    state: BottomSheetContainerState,
    set: (FocusDraft?) -> Unit,
    open: (PageId) -> Unit,
    record: LocalEntity,
) {
    // A missing membership counts the same as an inactive one.
    val membership = store.cloudState.membership
    if (membership == null || !membership.active) {
        state.showRecordBenefit(RecordBenefit.FocusEdit) { open(PageId.Membership) }
        return
    }
    // A record without a valid range is ignored.
    val range = record.timeRange() ?: return
    // Snaps the same way as the record editor: start floored to the minute, end rounded up and at
    // least one minute after the start.
    val start = minuteFloor(range.start.toDouble())
    set(FocusDraft(TimeRange(start, maxOf(start + Minute, minuteCeiling(range.end))), record.text("habit_id"), record))
}

/**
 * Membership prompt used by the timeline's panel: the benefit is backfill for a new draft and edit
 * for an existing record.
 */
private fun showSaveSheet(
    state: BottomSheetContainerState,
    draft: FocusDraft,
    open: (PageId) -> Unit,
) {
    state.showRecordBenefit(
        if (draft.original == null) RecordBenefit.FocusBackfill else RecordBenefit.FocusEdit,
    ) { open(PageId.Membership) }
}

/**
 * If no free span exists, nothing changes.
 */
private fun gapPick(
    datum: Long,
    entries: List<TimelineEntry>,
    scope: CoroutineScope,
    set: (FocusDraft?) -> Unit,
    anchorDay: MutableLongState,
    pager: PagerState,
) {
    // datum is the timeline's cut-off minute, so a proposed span never reaches the current minute
    // or the running session's start.
    val gap = latestGap(datum, entries.map { it.range }) ?: return
    // anchorDay is set to the epoch day after the gap's start day. For example, a gap starting
    // on day 19000 stores 19001.
    anchorDay.longValue =
        Instant.ofEpochSecond(gap.start).atZone(ZoneId.systemDefault())
            .toLocalDate()
            .plusDays(1)
            .toEpochDay()
    // The scroll runs in the background while the draft is set at once; on the middle page the
    // gap's day is then the second column from the right.
    scope.launch { scrollToMiddlePage(pager) }
    set(FocusDraft(gap))
}

/**
 * Walks days backward from the day holding end - 1, so an end at exactly midnight starts from the
 * previous day. The search stops the day before the earliest record's start day, or after the end
 * day when there are no records.
 */
private fun latestGap(end: Long, records: List<TimeRange>): TimeRange? {
    val zone = ZoneId.systemDefault()
    // With end at 10:00 and one record 09:00 to 09:40:20, the span after the record rounds to
    // 09:41, leaving 19 minutes, so 09:41 to 10:00 is returned.
    var day = Instant.ofEpochSecond(end - 1).atZone(zone).toLocalDate()
    val startBoundary = records.minOfOrNull { it.start }
    // A record spanning the whole end day pushes the walk back until the day before the first
    // record, where a free span always exists.
    val boundary = startBoundary?.let { Instant.ofEpochSecond(it).atZone(zone).toLocalDate().minusDays(1) } ?: day
    // Latest-ending records come first, so the free time just before the end of the day is found
    // first.
    val sortedRecords = records.sortedByDescending { it.end }
    while (day >= boundary) {
        val dayStart = day.startSeconds()
        // The end day is cut at end; earlier days run to the next midnight.
        var dayEnd = minOf(end, day.plusDays(1).startSeconds())
        for (record in sortedRecords) {
            // Records that do not touch the still-free part of this day are skipped.
            if (record.start >= dayEnd || record.end <= dayStart) continue
            // Free time starts at the record's end rounded up to a minute, or at midnight if the
            // record began on an earlier day.
            val segmentStart = maxOf(dayStart, minuteCeiling(record.end))
            // At least one minute must remain between that point and the current day end.
            if (dayEnd - segmentStart >= Minute) {
                // Spans longer than an hour are trimmed to the last hour, 3600 seconds, before
                // dayEnd.
                return TimeRange(maxOf(segmentStart, dayEnd - 3_600), dayEnd)
            }
            // If the space after this record is too small, the day end moves to the record's
            // floored start and the next record is checked.
            dayEnd = minOf(dayEnd, minuteFloor(record.start.toDouble()))
        }
        // After all records, the part from midnight to the moved day end is tried, again capped to
        // one hour.
        if (dayEnd - dayStart >= Minute) {
            return TimeRange(maxOf(dayStart, dayEnd - 3_600), dayEnd)
        }
        // Nothing fits on this day, so the previous day is searched.
        day = day.minusDays(1)
    }
    return null
}

// Free span around [anchor] within [day], bounded by the neighbouring records and [maximumEnd];
// null when the anchor lies inside a record or the span is shorter than a minute.
internal fun gapAt(anchor: Long, day: TimeRange, maximumEnd: Long, records: List<TimeRange>): TimeRange? {
    // The anchor must fall inside the day and before maximumEnd, or there is no gap.
    if (anchor in day.start until minOf(day.end, maximumEnd)) {
        // An anchor inside a record, start inclusive, end exclusive, gives null; a record ending
        // exactly at the anchor counts as before it.
        if (records.any { anchor in it.start until it.end }) return null
        // Nearest record end at or before the anchor; with records 09:00 to 11:30:20 and 13:00 to
        // 14:00 and anchor 12:00, this is 11:30:20.
        val previousEnd = records.filter { it.end <= anchor }.maxOfOrNull { it.end }
        val gapStart = maxOf(day.start, previousEnd ?: day.start)
        val nextStart = records.filter { it.start > anchor }.minOfOrNull { it.start }
        // The gap ends at the first record start after the anchor, 13:00 in the same example, or
        // at the day end or maximumEnd if sooner.
        val gapEnd = minOf(day.end, maximumEnd, nextStart ?: day.end)
        // Rounded inward to whole minutes, so the example gives 11:31 to 13:00; less than a minute
        // left gives null.
        val range = TimeRange(minuteCeiling(gapStart), minuteFloor(gapEnd.toDouble()))
        if (range.end - range.start >= Minute) {
            return range
        }
    }
    return null
}

// Backfill panel of the habit timeline: title row, entity and range rows,
// the error text, and the confirm action with its overlap check.
@Composable
private fun BackfillPanelBody(
    store: LocalDataStore,
    draft: FocusDraft,
    entity: LocalEntity?,
    onMembership: () -> Unit,
    snapshot: CoreSnapshot,
    resolveOverlaps: (List<LocalEntity>) -> Unit,
    overlaps: MutableState<List<LocalEntity>>,
    close: () -> Unit,
    editRange: (Boolean) -> Unit,
    entityPickerShown: MutableState<Boolean>,
    backfillError: MutableState<String?>,
) {
    // Layout order: title with cancel, the habit and time rows, an error line if any, then the
    // save button.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (draft.original == null) "补录专注" else "编辑专注", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(close) { Text("取消") }
        }
        SuperItemGroup {
            BackfillPanelGroupContent(entity, draft, editRange, entityPickerShown)
        }
        backfillError.value?.let { error -> Text(error, color = MaterialTheme.colorScheme.error) }
        // Keyed on the values the check reads, so a changed draft or habit rebuilds the save
        // action.
        val confirm: () -> Unit = remember(draft, store, entity, onMembership, snapshot, resolveOverlaps, overlaps) {
            {
                val range = draft.range
                val now = Instant.now().epochSecond
                val runHabit = store.runningHabit
                // Validate the draft before saving; members also get checked against existing focus records.
                backfillError.value = when {
                    // Checks run in order and only the first failure is shown. An end before the
                    // start fails the one-minute check, which covers zero and negative lengths.
                    entity == null -> "请选择开启计时的习惯"
                    // The range is in seconds.
                    range.end - range.start < Minute -> "专注至少需要一分钟"
                    range.end > now -> "不能补录未来时间"
                    // The running session counts up to its stop time or, if it is still running,
                    // up to the current time.
                    runHabit != null && range.intersects(TimeRange(runHabit.startedAtMillis / 1000, (runHabit.stoppedAtMillis ?: System.currentTimeMillis()) / 1000)) -> "不能覆盖正在计时的区间"
                    else -> null
                }
                // A passing check clears the previous error before the membership step.
                if (backfillError.value == null) {
                    val membership = store.cloudState.membership
                    // Only active members get the overlap check and save; everyone else gets the membership
                    // sheet.
                    if (membership?.active == true) {
                        // Compares as doubles on the raw start_at and duration fields; records
                        // without either field are never counted as overlapping.
                        val overlapping = snapshot.get(CoreKind.FocusRecord).filter {
                            val start = it.number("start_at") ?: return@filter false
                            val end = start + (it.number("duration") ?: return@filter false)
                            // The record being edited is left out, and ranges that only touch end
                            // to start do not count.
                            it.id != draft.original?.id && max(start, range.start.toDouble()) < min(end, range.end.toDouble())
                        }
                        // With nothing overlapping, saving starts at once with an empty list of
                        // records to replace.
                        if (overlapping.isEmpty()) {
                            resolveOverlaps(emptyList())
                        } else {
                            // A non-empty list opens the overwrite confirmation in BackfillPanel,
                            // which saves only if the user accepts.
                            overlaps.value = overlapping
                        }
                    } else onMembership()
                }
            }
        }
        // Save is disabled while the store reports a write in progress.
        Button(confirm, Modifier.fillMaxWidth(), enabled = !store.busy) { Text("保存") }
    }
}

/**
 * Three rows: linked habit, start and end, each with its current value and a tap action.
 */
@Composable
private fun ColumnScope.BackfillPanelGroupContent(
    entity: LocalEntity?,
    draft: FocusDraft,
    editRange: (Boolean) -> Unit,
    entityPickerShown: MutableState<Boolean>,
) {
    val title = entity?.title
    // Remembered without keys; it only sets the picker flag on the same state object.
    val openHabitPicker = remember { { entityPickerShown.value = true } }
    SuperItemRow("关联习惯", SuperItemType.RightTextWithArrow(title, onClick = openHabitPicker))
    // Start and end are shown in the device zone with month, day, hours and minutes.
    val startText = formatTime(draft.range.start, "M/d HH:mm")
    val editStart = remember(editRange) { { editRange(true) } }
    SuperItemRow("开始", SuperItemType.RightTextWithArrow(startText, onClick = editStart))
    val endText = formatTime(draft.range.end, "M/d HH:mm")
    val editEnd = remember(editRange) { { editRange(false) } }
    SuperItemRow("结束", SuperItemType.RightTextWithArrow(endText, onClick = editEnd))
}

/**
 * Picker list, capped at 320dp and scrollable; picking a habit copies the draft with the new habit
 * id and closes the picker.
 */
@Composable
internal fun backfillPanelContent(
    list: List<LocalEntity>,
    onPick: (FocusDraft) -> Unit,
    draft: FocusDraft,
    state: MutableState<Boolean>,
) {
    Column(
        modifier =
            Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())
    ) {
        // The list comes from BackfillPanel, limited to habits with focus enabled and not
        // archived.
        for (e in list) {
            TextButton(
                onClick = {
                    onPick(draft.copy(habitId = e.id))
                    setBackfillVisible(state, false)
                }
            ) {
                Text(e.title)
            }
        }
        // An empty list shows only the empty-state text.
        if (list.isEmpty()) {
            Text("还没有开启计时的习惯")
        }
    }
}

/**
 * The picker's only button; it closes the picker without changing the draft.
 */
@Composable
internal fun backfillPanelDismiss(state: MutableState<Boolean>) {
    TextButton(onClick = { setBackfillVisible(state, false) }) { Text("取消") }
}

private fun backfillConfirm(onConfirm: (List<LocalEntity>) -> Unit, list: List<LocalEntity>, state: MutableState<List<LocalEntity>?>) {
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

/**
 * Backfill / edit panel under the timeline: the body with its checks, the habit picker, the
 * overlap confirmation and the start/end time pickers. Non-members are sent to [onMembership].
 */
@Composable
fun BackfillPanel(draft: FocusDraft, onChange: (FocusDraft) -> Unit, onBack: () -> Unit, onMembership: () -> Unit) {
    val store = LocalDataStoreOwner.current
    val snapshot = LocalCoreSnapshot.current
    val context = LocalContext.current
    // Only these habits can be picked, but the linked habit is looked up among all habits, so an
    // already linked archived habit still shows its title.
    val habits = snapshot.get(CoreKind.Habit).filter { it.flag("is_enable_focus_function") && !it.flag("is_archived") }
    // A draft with no habit, or an unknown habit id, leaves entity null, which the save check
    // reports.
    val entity = snapshot.find(CoreKind.Habit, draft.habitId)
    val overlaps = remember { mutableStateOf<List<LocalEntity>>(emptyList()) }
    val pickerShown = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Saving needs a linked habit; the list holds the overlapping records accepted in the dialog,
    // or is empty when nothing overlapped.
    val resolve: (List<LocalEntity>) -> Unit = { list ->
        entity?.let { habit -> store.write(onBack) { saveBackfill(it, habit, draft, list) } }
    }
    // The boolean passed to the time row action is true for the start bound and false for the end
    // bound.
    BackfillPanelBody(store, draft, entity, onMembership, snapshot, resolve, overlaps, onBack, { start ->
        val time = Instant.ofEpochSecond(if (start) draft.range.start else draft.range.end).atZone(ZoneId.systemDefault())
        // The platform 24-hour picker opens at the current bound. The result keeps that bound's
        // date and sets seconds to zero, so picking 22:00 for a start of 09:15 on the 3rd gives
        // 22:00:00 on the 3rd; the other bound is left as is, and a reversed range is caught on
        // save.
        TimePickerDialog(context, { _, hour, minute ->
            val picked = time.withHour(hour).withMinute(minute).withSecond(0).toEpochSecond()
            onChange(draft.copy(range = if (start) draft.range.copy(start = picked) else draft.range.copy(end = picked)))
        }, time.hour, time.minute, true).show()
    }, pickerShown, error)
    // The habit picker dialog opens from the habit row and closes from its own button, a pick, or
    // outside dismissal.
    if (pickerShown.value) {
        AlertDialog(
            onDismissRequest = { pickerShown.value = false },
            title = { Text("选择习惯") },
            text = { backfillPanelContent(habits, onChange, draft, pickerShown) },
            confirmButton = { backfillPanelDismiss(pickerShown) },
        )
    }
    // The overwrite dialog is shown while the overlap list is non-empty; emptying the list closes
    // it.
    if (overlaps.value.isNotEmpty()) {
        // Accepting copies the list before clearing it, so the dialog closes and the save still
        // gets the overlapping records.
        AlertDialog(
            onDismissRequest = { overlaps.value = emptyList() },
            title = { Text("覆盖已有专注？") },
            confirmButton = {
                TextButton({ val list = overlaps.value; overlaps.value = emptyList(); resolve(list) }) { Text("覆盖并保存") }
            },
            dismissButton = { TextButton({ overlaps.value = emptyList() }) { Text("取消") } },
        )
    }
}

private fun visibleDayCount(state: MutableIntState): Int = state.intValue

private fun setVisibleDayCount(state: MutableIntState, days: Int) { state.intValue = days }

private fun openDraft(state: MutableState<FocusDraft?>): FocusDraft? = state.value

private fun inspectedEntry(state: MutableState<TimelineEntry?>): TimelineEntry? = state.value

// One pager page of the day pane.
@Composable
private fun DayPage(
    anchorDay: MutableLongState,
    visibleDays: MutableIntState,
    today: LocalDate,
    maximumEnd: Long,
    entries: List<TimelineEntry>,
    running: TimelineEntry?,
    @Suppress("UNUSED_PARAMETER") datum: Long,
    height: Dp,
    onDraft: (FocusDraft?) -> Unit,
    store: LocalDataStore,
    sheetState: BottomSheetContainerState,
    onPage: (PageId) -> Unit,
    draft: MutableState<FocusDraft?>,
    selected: MutableState<TimelineEntry?>,
    scope: PagerScope,
    page: Int,
) {
    // The theme primary is used both for today's date label and as the running entry colour, and
    // today is the highlighted date.
    val primary = MaterialTheme.colorScheme.primary
    // Runs in the pager's page scope so HabitTimelinePage can be called as its extension.
    scope.HabitTimelinePage(
        anchorDay, visibleDays, today, primary, entries, running, primary, height, maximumEnd,
        onDraft, draft, selected, store, sheetState, onPage, page,
    )
}

// The add button: proposes the latest free gap before [datum] as a new draft.
private fun proposeLatestGap(
    datum: Long,
    entries: List<TimelineEntry>,
    scope: CoroutineScope,
    onDraft: (FocusDraft?) -> Unit,
    anchorDay: MutableLongState,
    pager: PagerState,
) = gapPick(datum, entries, scope, onDraft, anchorDay, pager)

private fun setBackfillVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
