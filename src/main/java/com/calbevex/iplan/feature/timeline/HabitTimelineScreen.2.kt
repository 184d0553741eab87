package com.calbevex.iplan.feature.timeline

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.habit.rememberHabitTime
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * An odd count leaves 50,000 pages on each side of the middle page PAGE_COUNT / 2, about 137 years
 * of days either way.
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
    val focusRows = snapshot[CoreKind.FocusRecord]
    // Ticking clock; it closes the running session's range while it has no stop time.
    val running = store.runningHabit
    val now by rememberHabitTime(running)

    val today = LocalDate.now()
    var backDays by rememberSaveable { mutableIntStateOf(7) }
    // The middle page ends on this day, tomorrow, so today sits inside the first window.
    var anchorEpochDay by rememberSaveable { mutableLongStateOf(today.plusDays(1).toEpochDay()) }
    var backfillDraft by rememberSaveable(stateSaver = FocusDraftSaver) { mutableStateOf<FocusDraft?>(null) }
    // This is plain remember, so a selected entry is lost when the screen is recreated.
    var editEntry by remember { mutableStateOf<TimelineEntry?>(null) }

    // The middle page shows the anchor day; paging moves one day per page.
    val dayPager = rememberPagerState(initialPage = PAGE_COUNT / 2) { PAGE_COUNT }
    val scope = rememberCoroutineScope()
    val bottomSheetState = rememberBottomSheetContainerState()
    val centerDay = anchorEpochDay + (dayPager.currentPage - PAGE_COUNT / 2)
    val currentTrack = LocalDate.ofEpochDay(centerDay)
    // With backDays 7 and currentTrack on the 10th, the window starts on the 4th.
    val todayWindowStart = currentTrack.minusDays(backDays - 1L)

    val primary = MaterialTheme.colorScheme.primary

    // Focus records with a valid range, coloured by their habit (as opaque RGB) or the theme primary.
    val entries = remember(snapshot, primary) {
        focusRows.mapNotNull { focus ->
            timeRange(focus)?.let { range ->
                val habit = snapshot.find(CoreKind.Habit, focus.text("habit_id"))
                // Only the low 24 bits are kept and alpha is forced to 0xFF, so 0x12345678 becomes
                // 0xFF345678.
                val color = habit?.number("color")?.let { Color((it.toLong() and 0xFFFFFFL) or 0xFF000000L) } ?: primary
                TimelineEntry(range, focusTitle(focus, snapshot), color, focus)
            }
        }
    }
    // Millis are divided down to seconds. While the session has no stop time, the ticking clock
    // closes the range.
    val runningRange = running?.let {
        TimeRange(
            it.startedAtMillis / 1000,
            (it.stoppedAtMillis ?: now) / 1000,
        )
    }
    val runningEntry = runningRange?.let {
        TimelineEntry(it, snapshot.find(CoreKind.Habit, running!!.habitId)?.title ?: "专注", primary)
    }

    val nowMinute = minuteFloor(Instant.now().epochSecond.toDouble())
    val runningMinute = running?.let { minuteFloor(it.startedAtMillis / 1000.0) }
    // Long.MAX_VALUE makes minOf fall back to the current minute when nothing is running;
    // otherwise the earlier of the two minutes wins.
    val datumMinute = minOf(nowMinute, runningMinute ?: Long.MAX_VALUE)

    val editDraft = { draft: FocusDraft? ->
        editEntry = null   // opening or closing a draft drops any entry being edited
        backfillDraft = draft
    }
    val title = when {
        // This check must stay before the plain non-null one, or editing a record would be titled
        // as a backfill.
        backfillDraft?.original != null -> "编辑专注"
        backfillDraft != null -> "补录专注"
        else -> "${todayWindowStart.year}年${todayWindowStart.monthValue}月${todayWindowStart.dayOfMonth}日"
    }

    // This runs after every committed composition. The today control shows only without a draft
    // and when today is outside the visible window.
    SideEffect {
        onChrome(
            TimelineChrome(title, backfillDraft == null && today !in todayWindowStart..currentTrack, backfillDraft != null),
        )
    }
    // Seeding with the current request means only later changes jump. Saving it keeps a recreated
    // screen from replaying an old tap.
    var todayTapSeen by rememberSaveable { mutableIntStateOf(todayRequest) }
    LaunchedEffect(todayRequest) {
        if (todayRequest != todayTapSeen) {
            todayTapSeen = todayRequest
            // The anchor is reset to tomorrow before scrolling back to the middle page, so the
            // middle page ends on tomorrow again.
            anchorEpochDay = LocalDate.now().plusDays(1).toEpochDay()
            dayPager.animateScrollToPage(PAGE_COUNT / 2)
        }
    }
    var closeTapSeen by rememberSaveable { mutableIntStateOf(closeRequest) }
    LaunchedEffect(closeRequest) {
        if (closeRequest != closeTapSeen) {
            closeTapSeen = closeRequest
            editDraft(null)
        }
    }

    // Back is intercepted only while a draft is open.
    BackHandler(backfillDraft != null) { editDraft(null) }

    Column(modifier = Modifier.fillMaxSize()) {
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            HorizontalPager(
                state = dayPager,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                // Each page ends on its own day and reaches backDays days back.
                val lastDay = LocalDate.ofEpochDay(anchorEpochDay).plusDays((page - PAGE_COUNT / 2).toLong())
                TimelinePage(
                    firstDay = lastDay.minusDays(backDays - 1L),
                    lastDay = lastDay,
                    today = today,
                    datumMinute = datumMinute,
                    entries = entries,
                    runningEntry = runningEntry,
                    draft = backfillDraft,
                    selected = editEntry,
                    accent = primary,
                    trackHeight = maxHeight,
                    store = store,
                    sheetState = bottomSheetState,
                    onDraft = editDraft,
                    onSelect = { entry -> editEntry = entry },
                    onSpan = { days -> backDays = days },
                    onOpenPage = onPage,
                    onJump = { target -> scope.launch { dayPager.animateScrollToPage(target) } },
                )
            }
        }
        backfillDraft?.let { draft ->
            BackfillPanel(
                draft = draft,
                onDraftChange = { backfillDraft = it },
                onCancel = { editDraft(null) },
                onSave = { showSaveSheet(bottomSheetState, draft, onPage) },
            )
        }
    }

    BottomSheetContainerView(
        state = bottomSheetState,
        gesturesEnabled = !store.busy,
        scrimColor = LocalAppPreferences.current.paperColor.color,
    )
}

/**
 * A draft with an original saves its encoded record. Otherwise it saves its ranges as "start-end"
 * pairs joined by commas, such as "60-120,300-360". A draft with neither saves "" and restores as
 * null.
 */
private val FocusDraftSaver: Saver<FocusDraft?, String> = Saver(
    save = { it?.original?.encode() ?: it?.previewRanges?.joinToString(",") { range -> "${range.start}-${range.end}" } ?: "" },
    restore = { text ->
        when {
            text.isEmpty() -> null
            '-' in text -> FocusDraft(text.split(",").filter { it.isNotEmpty() }.map { part -> part.split("-").let { TimeRange(it[0].toLong(), it[1].toLong()) } })
            else -> FocusDraft(original = text.decodeRecord())
        }
    },
)
