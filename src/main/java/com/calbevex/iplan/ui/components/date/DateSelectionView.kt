/*
 * Renders a date picker whose body is a lazily scrolled grid of week rows running from the week at
 * or before 0001-01-01 up to 9999-12-31, where a tap picks a single day and, in range mode, a
 * press-and-drag picks a span. The draft start and end live in saveable ISO-8601 strings, each
 * change is reported through onDraftChanged, and the confirm button hands the current pair to
 * onConfirmed. A drag is handled by awaitDragGesture, which maps pointer positions to dates with
 * hitDate and widens the selection with extendRange. While the drag lasts, a frame loop scrolls
 * the list when the finger sits near the top or bottom edge and keeps extending the range.
 * snapRows then aligns the list to a whole row.
 */
package com.calbevex.iplan.ui.components.date

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.util.fastFirstOrNull
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.feature.calendar.calendarHolidays
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.IPlanButtonGroup
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DateSelectionView(
    data: DateSelectionData,
    onConfirmed: (DateSelection) -> Boolean,
    onCancelled: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onDraftChanged: ((DateSelection) -> Unit)? = null,
) {
    // Only these five fields feed normalized(), so changes to other fields such as title or
    // toolbar flags do not rebuild it or reset the draft below.
    val normalizedData = remember(
        data.mode,
        data.startDate,
        data.endDate,
        data.minimumDate,
        data.maximumDate,
    ) { data.normalized() }
    var startKey by rememberSaveable(normalizedData) { mutableStateOf(normalizedData.startDate?.toString()) }
    var endKey by rememberSaveable(normalizedData) { mutableStateOf(normalizedData.endDate?.toString()) }
    val startDate = startKey?.let(LocalDate::parse)
    val endDate = endKey?.let(LocalDate::parse)
    val latestDraftChanged = rememberUpdatedState(onDraftChanged)
    // Fires on the first composition and again whenever either date changes; the updated-state
    // holder lets the newest callback be used without restarting the effect.
    LaunchedEffect(startDate, endDate) {
        latestDraftChanged.value?.invoke(DateSelection(startDate, endDate))
    }
    val today = LocalDate.now()
    // The first locale in the configuration list drives both the formatters and the weekday
    // labels.
    val locale = LocalConfiguration.current.locales[0]
    val monthFormat = remember(locale) {
        // Chinese locales get a fixed year-then-month pattern; every other locale uses "MMM yyyy".
        val pattern = if (locale.language == "zh") "yyyy年M月" else null
        DateTimeFormatter.ofPattern(pattern ?: "MMM yyyy", locale)
    }
    val titleFormat = remember(locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    }
    val calendarOptions = LocalAppPreferences.current.calendar
    // An explicit firstDayOfWeek in the data overrides the app preference; DayOfWeek.of throws for
    // values outside 1..7.
    val firstDay = data.firstDayOfWeek ?: DayOfWeek.of(calendarOptions.firstWeekday)
    // Aligning the grid origin to firstDay makes every row begin on that weekday, so a row index
    // maps straight to a week: row r starts at gridStart + 7r days.
    val gridStart = remember(firstDay) {
        LocalDate.of(1, 1, 1).with(TemporalAdjusters.previousOrSame(firstDay))
    }
    // WEEKS.between counts only whole weeks, so the +1 adds the row holding the final partial
    // week; for example, an end date 10 days after gridStart gives 1 + 1 = 2 rows covering days 0
    // to 13.
    val rowCount = remember(gridStart) {
        (ChronoUnit.WEEKS.between(gridStart, LocalDate.of(9999, 12, 31)) + 1).toInt()
    }
    // Opens on the row holding the start date, or today when there is none; for example, a start
    // 20 days after gridStart gives 20 / 7 = row 2.
    val initialRow = remember(normalizedData, gridStart) {
        (ChronoUnit.DAYS.between(gridStart, normalizedData.startDate ?: today) / 7)
            .toInt()
            .coerceIn(0, rowCount - 1)
    }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialRow)
    // derivedStateOf recomposes only when the year actually changes, not on every scroll step.
    val firstVisibleYear by remember(gridStart, listState) {
        derivedStateOf { gridStart.plusWeeks(listState.firstVisibleItemIndex.toLong()).year }
    }
    // The year of the row VisibleRows below the top; together with firstVisibleYear it gives the
    // year span passed to calendarHolidays.
    val bottomYear by remember(gridStart, listState) {
        derivedStateOf { gridStart.plusWeeks(listState.firstVisibleItemIndex + DateSelectionMetrics.VisibleRows.toLong()).year }
    }
    val holidays = calendarHolidays(calendarOptions, firstVisibleYear, bottomYear)
    // Snapping to the start keeps a row edge at the top of the list after a fling.
    val snapBehavior = rememberSnapFlingBehavior(lazyListState = listState, snapPosition = SnapPosition.Start)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val edgeZonePx = with(density) { DateSelectionMetrics.edgeZone.toPx() }
    val edgeSpeedPx = with(density) { DateSelectionMetrics.edgeSpeed.toPx() }
    // Set by onSizeChanged on the grid; it stays 0 until the grid is measured, and hitDate returns
    // null while it is 0.
    var gridWidth by remember { mutableIntStateOf(0) }
    var isDragging by remember { mutableStateOf(false) }
    var dragPosition by remember { mutableStateOf(Offset.Zero) }
    // Written by the drag gesture and read by the edge-scroll loop so the loop can keep extending
    // from the same anchor.
    var dragAnchor by remember { mutableStateOf<LocalDate?>(null) }
    // Both holders let the long-running pointer coroutine read the current data and enabled flag
    // without being restarted.
    val latestData = rememberUpdatedState(data)
    val latestEnabled = rememberUpdatedState(enabled)

    // Keyed on isDragging, so the loop starts when a drag begins and is cancelled when it ends or
    // the view is disabled.
    LaunchedEffect(isDragging, enabled) {
        if (!isDragging || !enabled) return@LaunchedEffect
        // The first frame only sets the baseline time, so the first scroll step is not measured
        // from an arbitrary earlier clock value.
        var previousFrameTime = withFrameNanos { it }
        while (isDragging) {
            val frameTime = withFrameNanos { it }
            // The cap stops a long stall between frames from producing one large jump; at a 16 ms
            // frame and an assumed speed of 600 px/s, one step scrolls about 9.6 px.
            val seconds = ((frameTime - previousFrameTime) / 1_000_000_000f).coerceAtMost(DateSelectionMetrics.MaximumFrameSeconds)
            // -1 scrolls up while the finger is inside the top edge zone, 1 scrolls down inside
            // the bottom zone, and 0 leaves the list still.
            val direction = when {
                dragPosition.y < edgeZonePx -> -1
                dragPosition.y > listState.layoutInfo.viewportEndOffset - edgeZonePx -> 1
                else -> 0
            }
            if (direction != 0) {
                listState.scrollBy(direction * edgeSpeedPx * seconds)
                // The list moves under a finger that may be standing still, so the range is
                // extended again after each scroll step.
                extendRange(
                    anchor = dragAnchor,
                    dragPosition = dragPosition,
                    listState = listState,
                    gridStart = gridStart,
                    gridRowsWidth = gridWidth,
                    dataState = latestData,
                    startText = { startKey = it },
                    endText = { endKey = it },
                )
            }
            previousFrameTime = frameTime
        }
    }

    // Takes the day 17 days after the first visible row's start, which is the fourth cell of the
    // third visible row; for example, a top row starting on 27 January labels the view with
    // February.
    val visibleMonth by remember(gridStart, listState, monthFormat) {
        derivedStateOf {
            gridStart.plusWeeks(listState.firstVisibleItemIndex.toLong()).plusDays(17).format(monthFormat)
        }
    }
    // Shows just the start, or "start — end" when both exist, and falls back to the placeholder
    // text when nothing is selected.
    val selectionTitle = startDate?.format(titleFormat)?.let { start ->
        endDate?.let { "$start — ${it.format(titleFormat)}" } ?: start
    } ?: "请选择日期"

    // A tap always produces a single-day selection and drops any previous end date.
    fun selectDay(date: LocalDate) {
        startKey = date.toString()
        endKey = null
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(IPlanColors.paper)
            .padding(
                horizontal = DateSelectionMetrics.inset,
                vertical = DateSelectionMetrics.verticalInset,
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        // The toolbar with cancel and confirm appears only when the data asks for it.
        if (data.showsToolbar) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DateSelectionMetrics.toolbarHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IPlanButtonGroup(
                    actions = listOf(
                        ButtonAction("取消", AppIcon.Close, enabled = enabled, onClick = onCancelled),
                    ),
                    buttonSide = DateSelectionMetrics.toolbarHeight,
                )
                Text(
                    text = data.title,
                    color = IPlanColors.ink,
                    fontSize = DateSelectionMetrics.titleSize,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IPlanButtonGroup(
                    actions = listOf(
                        ButtonAction("确认", AppIcon.Check, enabled = enabled) {
                            // Sends the draft as it stands; an empty selection is passed on with
                            // both dates null.
                            onConfirmed(DateSelection(startDate, endDate))
                        },
                    ),
                    buttonSide = DateSelectionMetrics.toolbarHeight,
                )
            }
            Spacer(Modifier.height(DateSelectionMetrics.tabSpacing))
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(DateSelectionMetrics.tabHeight)
                .clip(RoundedCornerShape(DateSelectionMetrics.cardRadius))
                .background(Color.White)
                .border(
                    IPlanDimensions.borderWidth,
                    IPlanColors.border,
                    RoundedCornerShape(DateSelectionMetrics.cardRadius),
                )
                .padding(DateSelectionMetrics.tabInset),
        ) {
            // The inner radius is the outer radius minus the padding so the accent fill follows
            // the outer corner curve.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(
                        RoundedCornerShape(
                            DateSelectionMetrics.cardRadius - DateSelectionMetrics.tabInset,
                        ),
                    )
                    .background(IPlanColors.accent),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = selectionTitle,
                    color = Color.White,
                    fontSize = DateSelectionMetrics.monthSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The drag hint appears only in range mode, the only mode in which the drag handler is
        // installed.
        if (data.mode == DateSelectionMode.DateRange) {
            Spacer(Modifier.height(DateSelectionMetrics.hintSpacing))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DateSelectionMetrics.hintHeight),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "单点选择日期，左右滑动可范围选择",
                    color = IPlanColors.secondary,
                    fontSize = DateSelectionMetrics.hintSize,
                )
            }
        }

        Spacer(Modifier.height(DateSelectionMetrics.monthSpacing))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(DateSelectionMetrics.monthHeight),
            contentAlignment = Alignment.Center,
        ) {
            Text(visibleMonth, color = IPlanColors.ink, fontSize = DateSelectionMetrics.monthSize)
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .clip(RoundedCornerShape(DateSelectionMetrics.cardRadius))
                .background(Color.White),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DateSelectionMetrics.weekdayHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // firstDay.plus wraps around the week, so seven offsets always yield seven
                // distinct weekdays in grid order.
                repeat(7) { offset ->
                    val dayOfWeek = firstDay.plus(offset.toLong())
                    val label = if (locale.language == "zh") {
                        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so value - 1
                        // indexes this Monday-first list.
                        listOf("一", "二", "三", "四", "五", "六", "日")[dayOfWeek.value - 1]
                    } else {
                        dayOfWeek.getDisplayName(TextStyle.NARROW, locale)
                    }
                    Text(
                        text = label,
                        color = IPlanColors.secondary,
                        fontSize = DateSelectionMetrics.weekdaySize,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // The height is capped at VisibleRows rows, so the list scrolls instead of growing to
            // rowCount rows.
            val gridModifier = Modifier
                .fillMaxWidth()
                .heightIn(max = DateSelectionMetrics.rowHeight * DateSelectionMetrics.VisibleRows)
                .onSizeChanged { gridWidth = it.width }
                .pointerInput(data.mode, gridStart, data.minimumDate, data.maximumDate, enabled) {
                    // Outside range mode, or when disabled, no handler runs, so taps reach the day
                    // cells and the list scrolls normally.
                    if (data.mode != DateSelectionMode.DateRange || !enabled) return@pointerInput
                    awaitEachGesture {
                        awaitDragGesture(
                            startKey = { startKey = it },
                            endKey = { endKey = it },
                            dragging = { isDragging = it },
                            listState = listState,
                            gridStart = gridStart,
                            gridRowsWidth = gridWidth,
                            dataState = latestData,
                            anchorState = { dragAnchor = it },
                            positionState = { dragPosition = it },
                            enabledState = latestEnabled,
                            scope = scope,
                            rowCount = rowCount,
                        )
                    }
                }

            LazyColumn(
                state = listState,
                flingBehavior = snapBehavior,
                userScrollEnabled = enabled && !isDragging,
                modifier = gridModifier,
            ) {
                // The row index doubles as the key, which stays stable because each row always
                // stands for the same week.
                items(rowCount, key = { it }) { row ->
                    DateSelectionWeekRow(
                        week = gridStart.plusWeeks(row.toLong()),
                        start = startDate,
                        end = endDate,
                        today = today,
                        data = data,
                        locale = locale,
                        interactionEnabled = enabled,
                        options = calendarOptions,
                        holidays = holidays,
                        onDateClicked = ::selectDay,
                    )
                }
            }
        }

        if (data.showsClearButton) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DateSelectionMetrics.clearHeight)
                    .clickable(enabled = enabled) {
                        // Clearing empties both ends and does not restore the dates passed in.
                        startKey = null
                        endKey = null
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    data.clearButtonTitle,
                    color = IPlanColors.secondary,
                    fontSize = DateSelectionMetrics.monthSize,
                    modifier = Modifier.offset(y = DateSelectionMetrics.clearOffset),
                )
            }
        }
    }
}

/**
 * Converts a pointer position over the grid into the date of the cell beneath it, or null when the
 * grid is unmeasured or no visible row is under the position.
 */
internal fun hitDate(
    listState: LazyListState,
    gridStart: LocalDate,
    gridRowsWidth: Int,
    dataState: State<DateSelectionData>,
    offset: Offset,
): LocalDate? {
    if (gridRowsWidth <= 0) return null
    val viewport = listState.layoutInfo
    // Clamping y into the viewport maps a finger dragged above or below the list to the first or
    // last visible row; the end offset is exclusive, hence the -1.
    val y = offset.y.coerceIn(
        viewport.viewportStartOffset.toFloat(),
        (viewport.viewportEndOffset - 1).coerceAtLeast(0).toFloat(),
    )
    val row = viewport.visibleItemsInfo.firstOrNull { y >= it.offset && y < it.offset + it.size }
        ?: return null
    // Each column is one seventh of the grid width; for example, with a width of 700 px an x of
    // 250 gives 250 / 100 = column 2, and x past the edges clamps to 0 or 6.
    val col = (offset.x / (gridRowsWidth / 7f)).toInt().coerceIn(0, 6)
    // Row and column become a day count from gridStart, and the result goes through clamped on the
    // latest data.
    return dataState.value.clamped(gridStart.plusDays(row.index * 7L + col))
}

/**
 * Sets the selection to the span between the anchor and the date under dragPosition, ordering the
 * two ends itself.
 */
internal fun extendRange(
    anchor: LocalDate?,
    dragPosition: Offset,
    listState: LazyListState,
    gridStart: LocalDate,
    gridRowsWidth: Int,
    dataState: State<DateSelectionData>,
    startText: (String?) -> Unit,
    endText: (String?) -> Unit,
) {
    // Without an anchor, or with no date under the finger, the selection is left unchanged.
    val start = anchor ?: return
    val hit = hitDate(listState, gridStart, gridRowsWidth, dataState, dragPosition) ?: return
    // For example, anchor 10 March and hit 4 March give start 4 March and end 10 March.
    val minimum = minOf(start, hit)
    val maximum = maxOf(start, hit)
    startText(minimum.toString())
    // When the finger is back on the anchor day the end is cleared, leaving a single-day
    // selection.
    endText(if (maximum == minimum) null else maximum.toString())
}

/**
 * Handles one press for range selection: it claims a fresh press on a date, marks the drag as
 * active, follows that pointer until it lifts or disappears, and always ends the drag state.
 */
private suspend fun AwaitPointerEventScope.awaitDragGesture(
    startKey: (String?) -> Unit,
    endKey: (String?) -> Unit,
    dragging: (Boolean) -> Unit,
    listState: LazyListState,
    gridStart: LocalDate,
    gridRowsWidth: Int,
    dataState: State<DateSelectionData>,
    anchorState: (LocalDate?) -> Unit,
    positionState: (Offset) -> Unit,
    enabledState: State<Boolean>,
    scope: CoroutineScope,
    rowCount: Int,
) {
    // Clears any anchor left from the previous gesture before waiting for a new one.
    anchorState(null)
    // The Initial pass sees the event before the day cells, so the range drag can claim the press
    // ahead of their click handling.
    val down = awaitPointerEvent(PointerEventPass.Initial).changes.fastFirstOrNull {
        it.pressed && !it.previousPressed
    } ?: return
    // A press already taken by another handler does not start a range drag.
    if (down.isConsumed) return
    // A press that maps to no date, for example before the grid is measured, ends the gesture
    // without starting a drag.
    val hit = hitDate(listState, gridStart, gridRowsWidth, dataState, down.position) ?: return
    anchorState(hit)
    positionState(down.position)
    // Setting dragging starts the edge-scroll effect and turns off user scrolling of the list.
    dragging(true)
    startKey(hit.toString())
    endKey(null)
    // Consuming the down keeps the day cell under the finger from treating the press as a tap.
    down.consume()

    try {
        val pointerId = down.id
        while (true) {
            // Follows only the pointer that started the drag; other fingers are ignored, and an
            // event without it ends the loop.
            val change = awaitPointerEvent(PointerEventPass.Initial).changes.fastFirstOrNull {
                it.id == pointerId
            } ?: break
            val position = if (change.pressed) change.position else break
            // Each move is consumed so the list and the cells do not react to it during the drag.
            change.consume()
            positionState(position)
            extendRange(
                anchor = hit,
                dragPosition = position,
                listState = listState,
                gridStart = gridStart,
                gridRowsWidth = gridRowsWidth,
                dataState = dataState,
                startText = startKey,
                endText = endKey,
            )
        }
    } finally {
        // Always leave the drag state, also when the gesture is cancelled.
        dragging(false)
        // Snapping is skipped when the view has become disabled during the drag.
        if (enabledState.value) snapRows(scope, listState, rowCount)
    }
}

/**
 * Scrolls to the nearest whole row: the current first row if less than half of it has scrolled
 * away, otherwise the next one.
 */
internal fun snapRows(scope: CoroutineScope, listState: LazyListState, rowCount: Int) {
    scope.launch {
        val first = listState.firstVisibleItemIndex
        // Nothing is done when the first visible item is missing from the layout info.
        val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == first } ?: return@launch
        // For example, with rows 120 px tall and a scroll offset of 70 px, 70 > 60 so the target
        // is first + 1; the result is kept within 0 and rowCount - 1.
        val target = (first + if (listState.firstVisibleItemScrollOffset > item.size / 2) 1 else 0)
            .coerceIn(0, rowCount - 1)
        listState.animateScrollToItem(target)
    }
}
