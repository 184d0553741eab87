/*
 * Shows the non-archived habits as a staggered grid of cards, ordered by sort_order and then id,
 * with an empty-state message and a floating add button on top. Each card's timer, check-in,
 * metric and goal data is built from the shared core snapshot and remembered per snapshot.
 * Reordering takes a long press and a drag: drag start records the card under the finger, each
 * move updates a target card, and drag end writes the new id order through store.write. Grid
 * scrolling is off while a card is dragged, and the gesture is removed while the store is busy.
 */
package com.calbevex.iplan.feature.habit

import android.icu.text.Collator
import android.icu.text.RuleBasedCollator
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbevex.iplan.R
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.ui.components.floatingControlShadow
import com.calbevex.iplan.ui.components.IPlanFloatingAddButton

import java.time.LocalDate
import java.util.Locale

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

private val HabitCardGridGap = 16.dp
/**
 * Bottom padding inside the grid, so the last cards can scroll up past the add button pinned at
 * the bottom end.
 */
private val HabitCardGridBottomInset = 104.dp
private val HabitEmptyTextSize = 15.sp
private val HabitEmptyInset = 32.dp
/**
 * A plain Int, because it is compared with configuration.smallestScreenWidthDp, which is an Int
 * and not a Dp.
 */
private const val TabletWidthDp = 600
private val FourColumnsWidth = 900.dp

@Composable
fun HabitListScreen(onEntity: (PageId, String?) -> Unit) {
    val snapshot = LocalCoreSnapshot.current
    val store = LocalDataStoreOwner.current
    val habits = snapshot.get(CoreKind.Habit)
        .filterNot { it.flag("is_archived") }
        .sortedWith(compareBy<LocalEntity>({ it.number("sort_order") }, { it.id }))
    val habitIds = habits.map { it.id }
    val gridState = rememberLazyStaggeredGridState()
    // Keyed on habitIds, so any change to the list of habits resets both the dragged card and the
    // target card to null.
    var draggingId by remember(habitIds) { mutableStateOf<String?>(null) }
    var targetId by remember(habitIds) { mutableStateOf<String?>(null) }
    val appBusy = store.busy
    val activeNow = rememberHabitTime(store.runningHabit)
    val today = LocalDate.now()
    // Charts cover the last 30 days, today included.
    val chartStart = today.minusDays(29)
    val weekStart = LocalAppPreferences.current.calendar.firstWeekday
    val configuration = LocalConfiguration.current
    val locale = configuration.locales[0]
    // Numeric collation makes digit runs compare by value, so "Run 2" sorts before "Run 10". The
    // collator is rebuilt only when the locale changes.
    val collator = remember(locale) {
        (Collator.getInstance(locale) as RuleBasedCollator).apply {
            setNumericCollation(true)
        }
    }

    // Long-press a card and drag it onto another card to move it to that card's place.
    val gridDragGesture = Modifier.pointerInput(habitIds, appBusy) {
        // onDrag only reports deltas, so the pointer position is added up here and used for hit
        // testing.
        var dragPosition = Offset.Zero
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                dragPosition = offset
                draggingId = gridState.hitHabitKey(offset)
            },
            onDragEnd = {
                val start = draggingId
                val end = targetId
                if (start != null && end != null) {
                    // The dragged card takes the target's index in the old order. For [a,b,c,d],
                    // dropping a on c gives [b,c] then [b,c,a,d]. Dropping d on b gives [a,d,b,c].
                    val sortedIds = habitIds.toMutableList()
                    sortedIds.remove(start)
                    sortedIds.add(habitIds.indexOf(end), start)
                    store.write {
                        // Both the new order and the order before the drag are passed to
                        // reorderHabits.
                        it.reorderHabits(sortedIds, habitIds)
                    }
                }
                draggingId = null
                targetId = null
            },
            onDragCancel = {
                draggingId = null
                targetId = null
            },
            onDrag = { change, dragAmount ->
                if (draggingId != null) {
                    // Each move is consumed, but the grid's own scrolling sees it first, so that
                    // scrolling is off while a card is dragged (userScrollEnabled below).
                    change.consume()
                    dragPosition += dragAmount
                    val hovered = gridState.hitHabitKey(dragPosition)
                    // Hovering over the dragged card itself, or over a gap, gives a null target.
                    // Releasing there writes nothing.
                    targetId = hovered?.takeIf { it != draggingId }
                }
            },
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
    // Two columns on phones; tablets get three, or four when the grid is wide enough.
    val columns = if (configuration.smallestScreenWidthDp < TabletWidthDp) 2 else {
        // Width left for the cards after the horizontal content padding on both sides. Only
        // tablets reach this branch, so phones stay at two columns.
        val availableGrid = maxWidth - HabitInset * 2
        if (availableGrid < FourColumnsWidth) 3 else 4
    }
    // The message is centred in the box, but the empty grid and the add button are still composed
    // on top of it.
    if (habits.isEmpty()) {
        Text(
            stringResource(R.string.habit_empty_message),
            Modifier.align(Alignment.Center).padding(horizontal = HabitEmptyInset),
            color = habitCardMuted,
            style = TextStyle(
                fontSize = HabitEmptyTextSize,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
    // Drawn after the empty text and before the add button, so the button stays on top of the
    // cards.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(columns),
        state = gridState,
        userScrollEnabled = draggingId == null,
        modifier = Modifier.fillMaxSize().then(
            if (store.busy) Modifier else gridDragGesture
        ),
        verticalItemSpacing = HabitCardGridGap,
        horizontalArrangement = Arrangement.spacedBy(HabitCardGridGap),
        contentPadding = PaddingValues(
            start = HabitInset,
            top = HabitCardGridGap,
            end = HabitInset,
            bottom = HabitCardGridBottomInset,
        ),
    ) {
        // Keying each item by habit id keeps its remembered values with the right card when the
        // order changes.
        items(habits, key = { it.id }) { item ->
            val runningSession = store.runningHabit?.takeIf { it.habitId == item.id }
            val timerOn = item.flag(HabitSection.Timer.flag)
            val checkInOn = item.flag(HabitSection.CheckIn.flag)
            val metricOn = item.flag(HabitSection.Metric.flag)
            // Focus durations are worked out only when the timer section is on. Because the
            // snapshot is a key, a new snapshot works them out again.
            val focus = remember(item.id, snapshot, timerOn, chartStart) {
                if (!timerOn) emptyList() else habitCardFocusDurations(
                    snapshot.related(CoreKind.FocusRecord, "habit_id", item.id),
                    chartStart,
                )
            }
            val checkInState = remember(item.id, snapshot, checkInOn) {
                // A null result means the check-in section is off, which is not the same as a list
                // of zero counts.
                if (!checkInOn) null else checkInCounts(
                    snapshot.related(CoreKind.HabitCheckIn, "habit_id", item.id)
                )
            }
            val metrics = remember(item.id, snapshot, metricOn, chartStart, collator) {
                if (!metricOn) emptyList() else {
                    // Within a card, metrics are ordered by name with the locale collator, and by
                    // id when names are equal.
                    snapshot.related(CoreKind.HabitMetric, "habit_id", item.id)
                        .sortedWith(compareBy<LocalEntity, String>(collator) { it.text("name") }.thenBy { it.id })
                        .map { metric ->
                            val records = snapshot.related(
                                CoreKind.HabitMetricRecord,
                                "metric_id",
                                metric.id,
                            )
                            HabitCardMetric(
                                name = metric.text("name"),
                                unit = metric.text("unit"),
                                days = habitCardMetricDays(records, chartStart),
                            )
                        }
                }
            }
            // Goals exist only when check-ins are on. habitCardGoals runs on every recomposition
            // and receives the snapshot revision along with today's date.
            val goals = if (checkInOn) {
                val linkedGoals = remember(item.id, snapshot) {
                    snapshot.related(CoreKind.HabitGoal, "habit_id", item.id)
                }
                habitCardGoals(
                    linkedGoals,
                    store.repository,
                    snapshot.revision,
                    today,
                    weekStart,
                )
            } else emptyList()
            val elapsed = if (runningSession == null || !timerOn) null else {
                // A stopped session uses its stop time. A running one uses the live clock value
                // from rememberHabitTime.
                val ending = runningSession.stoppedAtMillis ?: activeNow.value
                // Negative spans are clamped to zero and then cut down to whole seconds.
                val duration = (ending - runningSession.startedAtMillis).coerceAtLeast(0L) / 1_000L
                // Minutes do not roll over into hours, so 3,725,000 ms gives 3725 s, which shows
                // as "62:05". Locale.ROOT keeps the digits ASCII.
                String.format(Locale.ROOT, "%02d:%02d", duration / 60L, duration % 60L)
            }
            // Color.Unspecified is used as the fallback and then mapped to null, so a habit
            // without its own colour passes no tint.
            val color = item.habitColor(Color.Unspecified)
                .takeIf { it != Color.Unspecified }
            HabitCardView(
                data = HabitCardData(
                    title = item.title,
                    tint = color,
                    isReorderTarget = targetId == item.id,
                    showsTimer = timerOn,
                    timerLabel = elapsed,
                    focusDurations = focus,
                    checkInCounts = checkInState,
                    today = today,
                    firstWeekday = weekStart,
                    metrics = metrics,
                    goals = goals,
                ),
                timerEnabled = !store.busy,
                onOpen = { onEntity(PageId.HabitDetail, item.id) },
                onToggleTimer = { store.toggleHabitTimer(item.id) },
            )
        }
    }

    IPlanFloatingAddButton(
        onClick = { onEntity(PageId.HabitEditor, null) },
        modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp).floatingControlShadow(),
    )
    }
}

/** Key of the visible item under [offset]; the y coordinate is shifted by the viewport start offset. */
private fun LazyStaggeredGridState.hitHabitKey(offset: Offset): String? =
    layoutInfo.visibleItemsInfo.firstOrNull { item ->
        val rootTop = offset.y + layoutInfo.viewportStartOffset
        // Adds viewportStartOffset to the pointer y so it is in the same frame as the item
        // offsets. The ranges include the start edge and exclude the end edge. If no item is hit,
        // or its key is not a String, the result is null.
        offset.x >= item.offset.x && offset.x < item.offset.x + item.size.width &&
            rootTop >= item.offset.y && rootTop < item.offset.y + item.size.height
    }?.key as? String
