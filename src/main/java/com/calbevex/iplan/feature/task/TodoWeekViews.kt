package com.calbevex.iplan.feature.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.sharedui.TaskItemCheckbox
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * The week view: one page per week around [WeekMetrics.Anchor]; the settled page is reported as a
 * week offset, and a changed [weekOffset] scrolls the pager to that week.
 */
@Composable
fun TodoWeekPagingView(
    weekTasks: WeekTaskIndex,
    selectedPlannerIds: Set<String>?,
    weekOffset: Int,
    onWeekChanged: (Int) -> Unit,
    onTask: (String) -> Unit,
    onChecked: (String) -> Unit,
    onCreate: (String?) -> Unit,
    onMove: (String, String?) -> Unit,
    onMore: (String?, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // DayOfWeek.of throws for values outside 1 to 7; the resulting day is handed to
    // currentWeekStart, so every page's week start follows this preference.
    val firstWeekday = DayOfWeek.of(LocalAppPreferences.current.calendar.firstWeekday)
    // Pages are absolute: page Anchor is the current week, so a weekOffset of -2 opens on Anchor -
    // 2. Because the state is remembered, later weekOffset changes are applied by the effect
    // below, not through initialPage.
    val pagerState = rememberPagerState(initialPage = WeekMetrics.Anchor + weekOffset) { WeekMetrics.PageCount }
    // Lets the long-lived collector below always call the newest onWeekChanged without restarting
    // the effect when the caller passes a new lambda.
    val changed = rememberUpdatedState(onWeekChanged)
    LaunchedEffect(pagerState) {
        // Only settled pages are observed, and snapshotFlow emits only when the value changes, so
        // the callback fires once per page that comes to rest rather than on every scroll frame.
        snapshotFlow { pagerState.settledPage }.collect(TodoWeekPagingCollector(changed))
    }
    // Restarts on every weekOffset change. When the pager already rests on the target, for example
    // after the caller echoes back an offset it received from onWeekChanged, nothing animates.
    LaunchedEffect(weekOffset) {
        val target = WeekMetrics.Anchor + weekOffset
        if (pagerState.settledPage != target) pagerState.animateScrollToPage(target)
    }
    // Keying by page ties each grid, including its drag state, to one week. Page Anchor + 3 shows
    // the week starting three weeks after the current one.
    HorizontalPager(pagerState, modifier, key = { it }) { page ->
        TodoWeekGridView(
            weekTasks,
            selectedPlannerIds,
            currentWeekStart(firstWeekday).plusWeeks((page - WeekMetrics.Anchor).toLong()),
            onTap = onTask,
            onToggle = onChecked,
            onAddTask = onCreate,
            onMove = onMove,
            onOpenMore = onMore,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Eight cells in two columns and four rows: bucket 0 (overdue and unscheduled) and the seven days
 * from [weekStart], split by dashed lines. A task long-pressed and dragged onto another cell is
 * moved to that day (or unscheduled on cell 0); tapping a cell's empty area adds a task there.
 */
@Composable
fun TodoWeekGridView(
    weekIndex: WeekTaskIndex,
    selectedPlannerIds: Set<String>?,
    weekStart: LocalDate,
    onTap: (String) -> Unit,
    onToggle: (String) -> Unit,
    onAddTask: (String?) -> Unit,
    onMove: (String, String?) -> Unit,
    onOpenMore: (String?, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val completedOnPlan = LocalAppPreferences.current.calendar.completedOnPlan
    // Read on every recomposition and used as a remember key, so the buckets are recomputed after
    // the date changes and the grid recomposes.
    val today = LocalDate.now()
    // The grid reads buckets[index] for indices 0 through 7, so the result needs at least eight
    // entries: 0 for the first cell and 1 to 7 for the days from weekStart.
    val buckets = remember(weekIndex, weekStart, today, completedOnPlan, selectedPlannerIds) {
        weekIndex.buckets(weekStart, today, completedOnPlan, selectedPlannerIds)
    }
    // Filled by each cell's onBounds and read by finishDrag. All rectangles share the outer Box's
    // coordinate space.
    val cellBounds = remember { mutableStateMapOf<Int, Rect>() }
    // Cells and rows measure themselves against these coordinates, so cell bounds, the drag start
    // rectangle and the overlay offset all share one space.
    var grid by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Non-null while a drag is in progress. It shows the floating overlay and dims the original
    // row.
    var dragged by remember { mutableStateOf<TaskItem?>(null) }
    // The dragged row's rectangle when the drag began; the overlay starts there and keeps its
    // width.
    var dragStart by remember { mutableStateOf(Rect.Zero) }
    // Movement accumulated since the drag began, added to both the overlay position and the drop
    // point.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    // finishDrag treats dragPoint + dragOffset as a point in grid coordinates.
    var dragPoint by remember { mutableStateOf(Offset.Zero) }
    // Cell 0 maps to null. Cell n maps to weekStart plus n - 1 days in ISO text, so cell 3 is two
    // days after weekStart.
    fun dateOf(index: Int) = if (index == 0) null else weekStart.plusDays(index - 1L).toString()
    // Drag state is cleared before any move, so the overlay disappears even when nothing moves. A
    // drop outside every cell makes no call. If rectangles overlap, the first match wins.
    val finishDrag = {
        val task = dragged
        val target = cellBounds.entries.firstOrNull { it.value.contains(dragPoint + dragOffset) }?.key
        dragged = null
        dragOffset = Offset.Zero
        if (task != null && target != null) {
            val date = dateOf(target)
            // Dates are compared as strings. Dropping a task on its current day makes no call, and
            // neither does dropping an unscheduled task (null start) back on cell 0.
            if (date != task.start) onMove(task.id, date)
        }
    }
    Box(modifier.onGloballyPositioned { grid = it }) {
        Column(Modifier.fillMaxSize()) {
            // index = row * 2 + column puts cells 0 and 1 on the first row, 2 and 3 on the second,
            // and so on. Cell 0 sits top-left and the seven days follow in reading order.
            for (row in 0 until 4) {
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    for (column in 0 until 2) {
                        val index = row * 2 + column
                        // Null for cell 0, so adding there creates an unscheduled task and its
                        // title is never highlighted as today.
                        val date = dateOf(index)
                        WeekCell(
                            index = index,
                            title = if (index == 0) "待安排" else weekdayTitle(weekStart.plusDays(index - 1L)),
                            today = date == today.toString(),
                            tasks = buckets[index],
                            showPlannerDot = index == 0,
                            onTap = onTap,
                            onToggle = onToggle,
                            onAdd = { onAddTask(date) },
                            onMore = { onOpenMore(date, weekStart.toString()) },
                            grid = { grid },
                            onBounds = { cellBounds[index] = it },
                            draggedId = dragged?.id,
                            onDragStart = { task, point, bounds ->
                                dragged = task
                                dragPoint = point
                                dragStart = bounds
                                dragOffset = Offset.Zero
                            },
                            onDrag = { dragOffset += it },
                            onDragEnd = finishDrag,
                            onDragCancel = { dragged = null },
                            modifier = Modifier.weight(1f).fillMaxSize().drawBehind {
                                // Dash and gap are both WeekMetrics.Dash long.
                                val dash = PathEffect.dashPathEffect(floatArrayOf(WeekMetrics.Dash.toPx(), WeekMetrics.Dash.toPx()))
                                val stroke = WeekMetrics.Divider.toPx()
                                // Only rows 0 to 2 draw a bottom line, so the grid has no line
                                // along its lower edge.
                                if (row < 3) drawLine(IPlanColors.border, Offset(0f, size.height), Offset(size.width, size.height), stroke, pathEffect = dash)
                                // Only the left column draws its right edge, which forms the
                                // single vertical divider.
                                if (column == 0) drawLine(IPlanColors.border, Offset(size.width, 0f), Offset(size.width, size.height), stroke, pathEffect = dash)
                            },
                        )
                    }
                }
            }
        }
        // Drawn after the Column in the same Box, so it floats above every cell. Its checkbox and
        // tap handlers are no-ops, so the copy cannot toggle or open the task.
        dragged?.let { task ->
            WeekViewTaskItemView(
                task,
                false,
                {},
                {},
                Modifier
                    .offset { IntOffset((dragStart.left + dragOffset.x).roundToInt(), (dragStart.top + dragOffset.y).roundToInt()) }
                    .width(with(LocalDensity.current) { dragStart.width.toDp() })
                    .graphicsLayer { alpha = 0.85f }
                    .background(IPlanColors.card),
            )
        }
    }
}

/**
 * One grid cell: a header with the title and a control shown only when the cell has tasks, then
 * its task rows. It reports its own and each row's rectangle in grid coordinates and forwards
 * every row's drag events to the shared state.
 */
@Composable
private fun WeekCell(
    index: Int,
    title: String,
    today: Boolean,
    tasks: List<TaskItem>,
    showPlannerDot: Boolean,
    onTap: (String) -> Unit,
    onToggle: (String) -> Unit,
    onAdd: () -> Unit,
    onMore: () -> Unit,
    grid: () -> LayoutCoordinates?,
    onBounds: (Rect) -> Unit,
    draggedId: String?,
    onDragStart: (TaskItem, Offset, Rect) -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
    modifier: Modifier,
) {
    // Bounds are reported only once grid() is non-null and attached. Padding follows clickable, so
    // taps on the inset still add a task; rows handle their own taps.
    Column(
        modifier
            .onGloballyPositioned { c -> grid()?.takeIf { it.isAttached }?.let { onBounds(it.localBoundingBoxOf(c)) } }
            .testTag("week-cell-$index")
            .clickable(onClick = onAdd)
            .padding(horizontal = WeekMetrics.Inset)
            .padding(bottom = WeekMetrics.Bottom),
    ) {
        Row(Modifier.height(WeekMetrics.Header).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                Modifier.weight(1f).offset(y = WeekMetrics.TitleVerticalOffset),
                color = if (today) IPlanColors.accent else IPlanColors.ink,
                fontSize = WeekMetrics.TitleSize,
            )
            // Hidden when the cell is empty, so an empty cell offers only tap-to-add.
            if (tasks.isNotEmpty()) {
                Text("更多", Modifier.clickable(onClick = onMore), color = IPlanColors.secondary, fontSize = WeekMetrics.TitleSize)
            }
        }
        Spacer(Modifier.height(WeekMetrics.TopGap))
        // Takes the height left below the header and gap; rows are spaced by RowGap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(WeekMetrics.RowGap)) {
            tasks.forEach { task ->
                val bounds = remember { mutableStateOf(Rect.Zero) }
                // The rectangle is refreshed on each layout, so the drag handler sees the row's
                // latest position. pointerInput restarts when another task id fills this slot. The
                // dot appears only for tasks that have a start date.
                WeekViewTaskItemView(
                    task,
                    showPlannerDot && task.start != null,
                    { onToggle(task.id) },
                    { onTap(task.id) },
                    Modifier
                        .onGloballyPositioned { c -> grid()?.takeIf { it.isAttached }?.let { bounds.value = it.localBoundingBoxOf(c) } }
                        .pointerInput(task.id, TodoWeekBucketDragHandler(onDragEnd, onDragCancel, onDragStart, task, bounds, onDrag))
                        .graphicsLayer { alpha = if (draggedId == task.id) 0.3f else 1f },
                )
            }
        }
    }
}

/**
 * The character string is indexed by ISO day number minus one, so Monday picks the first character
 * and Sunday the seventh.
 */
private fun weekdayTitle(date: LocalDate): String =
    "周" + "一二三四五六日"[date.dayOfWeek.value - 1] + " ${date.monthValue}/${date.dayOfMonth}"

/**
 * One week-view task row: transparent background, priority-coloured checkbox of its own and a
 * title struck through when finished; [showPlannerDot] marks an overdue task among unscheduled
 * ones.
 */
@Composable
fun WeekViewTaskItemView(
    item: TaskItem,
    showPlannerDot: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only onClick is given, so the whole row opens the task; the minimum height keeps short rows
    // easy to hit.
    Row(
        modifier.heightIn(min = WeekMetrics.MinRow).fillMaxWidth().combinedClickable(onClick = onOpen),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new checked value is ignored and onToggle is called, so the caller decides the
        // resulting state.
        TaskItemCheckbox(
            checked = item.finished,
            artwork = rememberTaskCheckboxArtwork(),
            tint = item.priority.executionCheckboxTint,
            onCheckedChange = { onToggle() },
            modifier = Modifier.size(WeekMetrics.CheckboxHit),
        )
        Spacer(Modifier.width(WeekMetrics.CheckboxTitleGap))
        // Finished titles switch from the priority colour to secondary and are struck through;
        // long titles end with an ellipsis on one line.
        Text(
            item.title,
            Modifier.weight(1f),
            color = if (item.finished) IPlanColors.secondary else item.priority.textColor,
            fontSize = WeekMetrics.TitleSize,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textDecoration = if (item.finished) TextDecoration.LineThrough else null,
        )
        if (showPlannerDot) {
            // A 5 dp red circle after the title.
            Box(Modifier.size(5.dp).background(IPlanColors.red, CircleShape))
        }
    }
}
