package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.floatingControlShadow
import com.calbevex.iplan.ui.components.IPlanFloatingAddButton
import java.time.LocalDate
import java.util.Locale
import kotlin.math.hypot
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope

private val DayLabelHeight = 42.dp

private val HourLabelWidth = 46.dp

private val BlockShape = RoundedCornerShape(7.dp)

// Content of the timeline's BoxWithConstraints: hour labels beside the day pager, the selected-entry
// banner and the add button.
@Composable
private fun BoxWithConstraintsScope.DayPane(
    startSeconds: Long,
    items: List<TimelineEntry>,
    startSecondsState: MutableLongState,
    scope: CoroutineScope,
    pagerState: PagerState,
    onAction: (TimelineEntry) -> Unit,
    visibleDays: MutableIntState,
    focusDraft: MutableState<FocusDraft?>,
    date: LocalDate,
    anchorSeconds: Long,
    entry: TimelineEntry,
    dataStore: LocalDataStore,
    sheetState: BottomSheetContainerState,
    onEdit: (TimelineEntry) -> Unit,
    selectedEntry: MutableState<TimelineEntry?>
) {
    // Keeps the body at least 1dp so hourHeight stays positive when the pane is shorter than the
    // day label row. For example, a 600dp pane gives a 558dp body and 23.25dp per hour.
    val bodyHeight = (maxHeight - DayLabelHeight).coerceAtLeast(1.dp)
    val hourHeight = bodyHeight / 24f
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.width(HourLabelWidth)) {
            Box(modifier = Modifier.height(DayLabelHeight), contentAlignment = Alignment.Center) {
                // Tapping the day count toggles between 3 and 7 visible days; hidden while a focus draft is open.
                if (habitTimelineScreenLambda8(focusDraft) == null) {
                    Text(
                        "${habitTimelineScreenLambda2(visibleDays)}天",
                        Modifier.clickable {
                            habitTimelineScreenLambda3(visibleDays, if (habitTimelineScreenLambda2(visibleDays) == 3) 7 else 3)
                        },
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Box(modifier = Modifier.height(bodyHeight)) {
                // One label every two hours.
                for (hour in 0 until 24 step 2) Text(String.format(Locale.ROOT, "%02d:00", hour), Modifier.offset(y = hourHeight * hour), style = MaterialTheme.typography.labelSmall)
            }
        }

        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().pointerInput(habitTimelineScreenLambda2(visibleDays)) {
                // Pinch out shows 3 days, pinch in shows 7.
                awaitEachGesture {
                    var initialDistance = 0f
                    var triggered = false
                    while (true) {
                        // The Initial pass lets this handler see and consume a pinch before the
                        // page content reacts to it.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val pointers = event.changes.filter { it.pressed }.map { it.position }
                        // Once every pointer is lifted the gesture ends, and awaitEachGesture
                        // waits for the next one.
                        if (pointers.isEmpty()) break
                        // Any pointer count other than two drops the baseline, so a pinch is
                        // measured from the moment exactly two fingers are down.
                        if (pointers.size != 2) {
                            initialDistance = 0f
                            triggered = false
                            continue
                        }
                        val distance = hypot(pointers[0].x - pointers[1].x, pointers[0].y - pointers[1].y)
                        if (initialDistance == 0f) initialDistance = distance
                        // Two fingers at the same spot leave the baseline at zero, and the ratio
                        // falls back to 1 instead of dividing by zero.
                        val ratio = if (initialDistance != 0f) distance / initialDistance else 1f
                        // triggered lets one pinch switch the count only once. It re-arms only
                        // after the spread returns to within 10% of the start, and the 0.7–0.9 and
                        // 1.1–1.4 bands change nothing.
                        when {
                            ratio > 1.4f -> {
                                if (!triggered && habitTimelineScreenLambda2(visibleDays) > 3) habitTimelineScreenLambda3(visibleDays, 3)
                                triggered = true
                            }
                            ratio < 0.7f -> {
                                if (!triggered && habitTimelineScreenLambda2(visibleDays) == 3) habitTimelineScreenLambda3(visibleDays, 7)
                                triggered = true
                            }
                            ratio in 0.9f..1.1f -> triggered = false
                        }
                        // Consume only a recognized pinch; other events keep flowing to the pages below.
                        if (triggered || ratio < 0.9f || ratio > 1.1f) event.changes.forEach { it.consume() }
                    }
                }
            }
        ) { page ->
            habitTimelineScreenLambda29_0_0_2(
                startSecondsState, visibleDays, date, anchorSeconds, items, entry, startSeconds, bodyHeight,
                onAction, dataStore, sheetState, onEdit, focusDraft, selectedEntry, this, page
            )
        }
    }

    habitTimelineScreenLambda11(selectedEntry)?.let { item ->
        Surface(modifier = Modifier.align(Alignment.TopCenter), shape = BlockShape, shadowElevation = 5.dp) { Text("${item.title} · ${durationText(item.range.end - item.range.start)}", modifier = Modifier.padding(12.dp)) }
    }
    // Like the day toggle, the add button is hidden while a focus draft is open.
    if (habitTimelineScreenLambda8(focusDraft) == null) {
        IPlanFloatingAddButton(
            onClick = {
                habitTimelineScreenLambda29_0_2_0(startSeconds, items, scope, onAction, startSecondsState, pagerState)
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
                .floatingControlShadow()
        )
    }
}
