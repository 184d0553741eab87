/*
 * Renders the focus and metric sections of a habit detail screen from the current core snapshot,
 * the data store and the app preferences. HabitDetailFocus turns the habit's focus records into
 * per-day seconds over a chosen or history-derived window, draws them with drag inspection, and
 * adds a start/stop timer button. HabitDetailMetrics lists the habit's metrics in collated name
 * order, each as a card whose plot, value axis and date labels come from per-day aggregates over
 * the selected metric range. Both sections pick their range through HabitDetailRangeHeader, which
 * writes the choice back to preferences. Both charts use chartInspection to turn a horizontal drag
 * into a selected index, and ChartTooltip to show a popup above the touch point.
 */
package com.calbevex.iplan.feature.habit

import android.icu.text.Collator
import android.icu.text.RuleBasedCollator
import android.text.format.DateFormat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.calbevex.iplan.R
import com.calbevex.iplan.app.Feature
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppContextMenuGroup
import com.calbevex.iplan.ui.components.AppContextMenuOption
import com.calbevex.iplan.ui.components.AppContextMenuView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.theme.IPlanColors
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// Layout constants for the habit detail charts: sizes, gaps, shapes and colours
// for the headings, metric cards, axes and tooltips.

private val DetailHeadingHeight = 44.dp
private val DetailHeadingSize = 16.sp
private val DetailRangeSize = 14.sp
private val DetailRangeGap = 4.dp
private val DetailRangeIconSize = 10.dp
private val DetailFocusGap = 8.dp
private val DetailFocusPlotHeight = 100.dp
private val DetailTimerGap = 12.dp
private val DetailTimerHeight = 44.dp
private val DetailTimerWidth = 120.dp
private val DetailTimerShape = RoundedCornerShape(12.dp)
private val DetailTimerIconSize = 12.dp
private val DetailTimerIconGap = 5.dp
private val DetailTimerSize = 14.sp

private val MetricCardHeight = 184.dp
private val MetricCardInset = 12.dp
private val MetricCardGap = 12.dp
private val MetricCardCorner = RoundedCornerShape(12.dp)
private val MetricTitleSize = 14.sp
/**
 * Number of value-axis ticks when the minimum and maximum differ; it is also used as the divisor
 * minus one in the tick spacing, so it must stay at least 2.
 */
private const val MetricValueAxisCount = 4

private val MetricUnitSize = 12.sp
private val MetricInfoGap = 2.dp
private val MetricArrowSize = 8.dp
private val MetricActionGap = 4.dp
private val MetricActionInset = 8.dp
private val MetricActionHeight = 26.dp
private val MetricInfoHeight = 28.dp
private val MetricInfoToActionGap = 8.dp
private val MetricActionIconSize = 12.dp
private val MetricActionShape = RoundedCornerShape(percent = 50)
private val MetricActionFill = Color.Black.copy(alpha = 0.04f)
private val MetricActionBorderWidth = 0.5.dp
private val MetricActionBorderColor = Color.Black.copy(alpha = 0.1f)
private val MetricChartGap = 6.dp
private val MetricPlotHorizontalInset = 8.dp
private val MetricPlotVerticalInset = 10.dp
private val MetricValueAxisGap = 12.dp
private val MetricValueAxisWidth = 44.dp
private val MetricValueAxisSize = 11.sp
private val MetricAxisDateSize = 10.sp
private val MetricAxisDateHeight = 14.dp
private val MetricAxisDateGap = 6.dp
private val MetricAddHeight = 48.dp
private val MetricAddSize = 16.sp

private val ChartTooltipShape = RoundedCornerShape(6.dp)
/**
 * Chevron stroke width as a fraction of the canvas's smaller side; a 10 dp icon gets a stroke of
 * about 0.95 dp.
 */
private const val ChevronWidthRatio = 0.095f
private val ChartTooltipHorizontalInset = 8.dp
private val ChartTooltipVerticalInset = 4.dp
/**
 * Distance kept between the touch point and the tooltip's bottom edge when there is room above the
 * touch.
 */
private val ChartTooltipFingerGap = 42.dp
/**
 * Minimum distance the tooltip keeps from every window edge after clamping.
 */
private val ChartTooltipSafeInset = 8.dp
private val ChartTooltipMaxWidth = 240.dp
private val ChartTooltipSize = 12.sp

/**
 * Focus section: reads the data store, preferences and snapshot from composition locals, so it
 * must run under their providers; the timer and the chart share the same habit id.
 */
@Composable
fun HabitDetailFocus(habit: LocalEntity, today: LocalDate, actions: ScreenActions) {
    val store = LocalDataStoreOwner.current
    val preferences = LocalAppPreferences.current
    val data = LocalCoreSnapshot.current
    // Re-queried only when the snapshot object or the habit id changes; focus records are linked
    // to the habit through their habit_id field.
    val sessions = remember(data, habit.id) { data.related(CoreKind.FocusRecord, "habit_id", habit.id) }
    // A range whose dayCount is null means "from the first session", handled by the remembered
    // fallback below.
    val selectedRange = preferences.habitDetailFocusRange
    // Without a fixed range, span from the first recorded session, but at least 30 days.
    val rangeDays = selectedRange.dayCount ?: remember(sessions, today) {
        // Sessions without a start_at number are skipped. If none remain, the window is 30 days.
        // Example: first session 10 days ago gives 10 + 1 = 11, raised to 30; first session 100
        // days ago gives 101.
        val first = sessions.mapNotNull { it.number("start_at")?.habitDay() }.minOrNull()
            ?: return@remember 30
        (ChronoUnit.DAYS.between(first, today) + 1).coerceAtLeast(30).toInt()
    }
    // The window ends on today inclusive, so 30 days start 29 days before today.
    val startDate = today.minusDays((rangeDays - 1).toLong())
    // Indexed from startDate; the list size is also the slot count for chartInspection, and the
    // tooltip reads focusSeconds at the inspected index.
    val focusSeconds = remember(sessions, startDate, rangeDays) {
        habitCardFocusDurations(sessions, startDate, rangeDays)
    }
    // Only a running timer for this habit counts; a timer running for another habit leaves this
    // button in its start state.
    val timer = store.runningHabit?.takeIf { it.habitId == habit.id }
    // Supplies the current time used for the elapsed display while the timer has no stop time.
    val timerTick by rememberHabitTime(timer)
    val locale = LocalConfiguration.current.locales[0]
    // Keyed on range, habit and start date so a selection made in one window is dropped when the
    // window changes.
    var focusInspection by remember(selectedRange, habit.id, startDate) { mutableStateOf<ChartInspection?>(null) }

    HabitDetailRangeHeader(
        R.string.habit_detail_focus_title,
        selectedRange,
        HabitDetailFocusRange.entries,
        HabitDetailFocusRange::title,
        preferences::updateHabitDetailFocusRange,
    )
    Spacer(Modifier.height(DetailFocusGap))
    // Drags select a day through chartInspection in slot mode (not nearest point); a plain tap
    // falls through to the clickable and opens the timeline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(DetailFocusPlotHeight)
            .chartInspection(focusSeconds.size, false) { focusInspection = it }
            .clickable(role = Role.Button, onClick = { actions.openFeature(Feature.Timeline) }),
    ) {
        HabitCardFocusChart(
            focusSeconds,
            habit.habitColor(IPlanColors.actionBlue),
            Modifier.matchParentSize(),
            focusInspection?.index,
        )
        // The tooltip exists only while a drag is active, since chartInspection reports null on
        // end or cancel.
        focusInspection?.let { inspection ->
            val date = startDate.plusDays(inspection.index.toLong())
            // Seconds are shown compactly, e.g. 3725 becomes "1h2m".
            val duration = shortHabitDuration(focusSeconds[inspection.index].toDouble())
            ChartTooltip(
                date.detailDate(locale, date.year != today.year) + "\n" + duration,
                inspection.touch,
            )
        }
    }
    Spacer(Modifier.height(DetailTimerGap))
    // Disabled while the store is busy. An archived habit can still stop its running timer but
    // cannot start a new one.
    val canToggleTimer = !store.busy && (!habit.flag("is_archived") || timer != null)
    // Uses the stop time when present so a stopped timer shows a frozen value; otherwise it uses
    // the tick. Negative spans clamp to 0 and the result is whole seconds.
    val elapsed = timer?.let { ((it.stoppedAtMillis ?: timerTick) - it.startedAtMillis).coerceAtLeast(0) / 1000 }
    // Minutes do not wrap at 60: 3725 seconds gives "62:05". Locale.ROOT keeps ASCII digits
    // whatever the device locale.
    val timerLabel = elapsed?.let { seconds -> "%02d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60) }
        ?: stringResource(R.string.timeline_start_timer_title)
    // Spoken label for the button, which otherwise shows only an icon and the time text.
    val timerActionDescription = stringResource(
        if (timer == null) R.string.habit_card_timer_start else R.string.habit_card_timer_stop,
    )
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // A disabled button is drawn at half opacity and ignores clicks; the semantics modifier
        // gives it the start/stop description.
        Row(
            modifier = Modifier
                .width(DetailTimerWidth)
                .height(DetailTimerHeight)
                .clip(DetailTimerShape)
                .alpha(if (canToggleTimer) 1f else 0.5f)
                .background(IPlanColors.actionBlue)
                .semantics { contentDescription = timerActionDescription }
                .clickable(enabled = canToggleTimer, role = Role.Button) { store.toggleHabitTimer(habit.id) },
            horizontalArrangement = Arrangement.spacedBy(DetailTimerIconGap, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Stop square while the timer runs, play triangle otherwise.
            Canvas(Modifier.size(DetailTimerIconSize)) {
                if (timer != null) {
                    drawRoundRect(Color.White, cornerRadius = CornerRadius(size.width * .1f))
                } else {
                    drawPath(Path().apply { moveTo(0f, 0f); lineTo(size.width, size.height / 2f); lineTo(0f, size.height); close() }, Color.White)
                }
            }
            // Tabular figures ("tnum") are used only while counting, so the digits keep a fixed
            // width as they change.
            Text(timerLabel, color = Color.White, style = TextStyle(fontSize = DetailTimerSize, fontWeight = FontWeight.SemiBold, fontFeatureSettings = if (timer != null) "tnum" else null), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
    }
}

/**
 * Metric section: one card per metric of this habit, then an add button; every card uses the same
 * range window ending today.
 */
@Composable
fun HabitDetailMetrics(habit: LocalEntity, today: LocalDate, actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    val preferences = LocalAppPreferences.current
    // Callback that opens the record sheet for a metric; each card's record button uses it.
    val onOpenRecordSheet = rememberOpenHabitMetricRecordSheet()
    val range = preferences.habitDetailMetricRange
    // The metric range always has a dayCount, unlike the focus range, so the window starts
    // dayCount - 1 days before today.
    val rangeStart = today.minusDays((range.dayCount - 1).toLong())
    val locale = LocalConfiguration.current.locales[0]
    // Re-sorted when the snapshot, habit or locale changes; a new collator is built each time so
    // the order follows the current locale.
    val metrics = remember(snapshot, habit.id, locale) {
        // Sort by name with numeric-aware collation, then by id for a stable order.
        val collator = Collator.getInstance(locale) as RuleBasedCollator
        // With numeric collation, "Day 2" sorts before "Day 10" instead of after it.
        collator.setNumericCollation(true)
        // Metrics with equal names fall back to id order, so their order does not depend on the
        // query result order.
        snapshot.related(CoreKind.HabitMetric, "habit_id", habit.id)
            .sortedWith(compareBy<LocalEntity, String>(collator) { it.text("name") }.thenBy { it.id })
    }
    HabitDetailRangeHeader(
        titleResId = R.string.habit_custom_metric_function,
        selected = range,
        ranges = HabitDetailMetricRange.entries,
        labelResId = HabitDetailMetricRange::title,
        onSelect = preferences::updateHabitDetailMetricRange,
    )
    // The habit's own colour tints every metric plot, with HabitCardGreen as the fallback.
    val color = habit.habitColor(HabitCardGreen)
    // Each card is keyed by metric id, so remembered state such as a drag selection follows its
    // metric when the list is reordered.
    metrics.forEach { metric ->
        key(metric.id) {
            Spacer(Modifier.height(MetricCardGap))
            // Recomputed when the snapshot, metric, window start or range changes; range.ordinal
            // stands in for dayCount in the keys.
            val days = remember(snapshot, metric.id, rangeStart, range.ordinal) {
                habitCardMetricDays(
                    snapshot.related(CoreKind.HabitMetricRecord, "metric_id", metric.id),
                    rangeStart,
                    range.dayCount,
                )
            }
            // The callbacks are remembered against actions and metric, so the card receives the
            // same lambda instances until those change. Details opens the metric's records page;
            // Record opens the record sheet for this metric with null as the second argument.
            HabitDetailMetricCard(
                metric = metric,
                days = days,
                firstDay = rangeStart,
                today = today,
                dayCount = range.dayCount,
                locale = locale,
                tint = color,
                onDetails = remember(actions, metric) {
                    {
                        actions.openEntity(
                            PageId.MetricRecords,
                            metric.id,
                        )
                    }
                },
                onRecord = remember(onOpenRecordSheet, metric) {
                    {
                        onOpenRecordSheet(
                            metric.id,
                            null,
                        )
                    }
                },
            )
        }
    }
    Spacer(Modifier.height(MetricCardGap))
    // Opens the metric editor keyed by the habit id, not by a metric.
    Box(
        Modifier
            .fillMaxWidth()
            .height(MetricAddHeight)
            .clickable(role = Role.Button, onClick = remember(actions, habit) { { actions.openEntity(PageId.MetricEditor, habit.id) } }),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.habit_metric_add),
            color = IPlanColors.actionBlue,
            style = TextStyle(fontSize = MetricAddSize, fontWeight = FontWeight.SemiBold),
        )
    }
}

// region Range Header

/**
 * A section heading: the title, and a selector that opens a context menu of the options.
 */
@Composable
private fun <T : Enum<T>> HabitDetailRangeHeader(
    titleResId: Int,
    selected: T,
    ranges: List<T>,
    labelResId: (T) -> Int,
    onSelect: (T) -> Unit,
) {
    // Menu visibility is local to this header; the menu's dismiss callback is what sets it back to
    // false.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().height(DetailHeadingHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(titleResId),
            modifier = Modifier.weight(1f),
            color = habitCardInk,
            maxLines = 1,
            style = TextStyle(fontSize = DetailHeadingSize, fontWeight = FontWeight.SemiBold),
        )
        Box {
            Row(
                modifier =
                    Modifier.fillMaxHeight()
                        .clickable(role = Role.Button) { expanded = true },
                horizontalArrangement = Arrangement.spacedBy(DetailRangeGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(labelResId(selected)),
                    color = habitCardSecondary,
                    maxLines = 1,
                    style = TextStyle(fontSize = DetailRangeSize, fontWeight = FontWeight.Medium),
                )
                // The chevron points right by default, so a 90° clockwise turn makes it point
                // down.
                HabitDetailChevron(
                    modifier = Modifier.size(DetailRangeIconSize).rotate(90f),
                    color = habitCardSecondary,
                )
            }
            if (expanded) {
                AppContextMenuView(
                    listOf(
                        AppContextMenuGroup.SingleSelection(
                            items =
                                ranges.map {
                                    // Options use the enum constant name as their id, and onSelect
                                    // maps the id back by name. An id matching no entry is
                                    // ignored.
                                    AppContextMenuOption(id = it.name, title = stringResource(labelResId(it)))
                                },
                            selectedId = selected.name,
                            onSelect = { id -> ranges.firstOrNull { it.name == id }?.let(onSelect) },
                        ),
                    ),
                    onDismiss = { expanded = false },
                )
            }
        }
    }
}

// endregion

// Metric card for habit details: a column with a header row (details button and record
// button) and a metric plot below it.

@Composable
private fun HabitDetailMetricCard(
    metric: LocalEntity,
    days: List<HabitCardMetricDay>,
    firstDay: LocalDate,
    today: LocalDate,
    dayCount: Int,
    locale: Locale,
    tint: Color,
    onDetails: () -> Unit,
    onRecord: () -> Unit,
) {
    // Fixed-height card: the 28 dp header row on top, and the plot takes all remaining height
    // through its weight. The bottom padding is the chart gap rather than the card inset.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(MetricCardHeight)
                .clip(MetricCardCorner)
                .background(Color.White)
                .padding(
                    start = MetricCardInset,
                    top = MetricCardInset,
                    end = MetricCardInset,
                    bottom = MetricChartGap,
                ),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(MetricInfoHeight),
            horizontalArrangement = Arrangement.spacedBy(MetricInfoToActionGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Name, unit and chevron form one tap target for the details page. The name's
            // non-filling weight lets it shrink and ellipsize before the unit and chevron are
            // pushed out.
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(role = Role.Button, onClick = onDetails),
                horizontalArrangement = Arrangement.spacedBy(MetricInfoGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = metric.text("name"),
                    modifier = Modifier.weight(1f, fill = false),
                    color = habitCardInk,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style =
                        TextStyle(
                            fontSize = MetricTitleSize,
                            fontWeight = FontWeight.SemiBold,
                        ),
                )
                // The unit label is omitted when the metric's unit text is empty.
                metric.text("unit").takeIf(String::isNotEmpty)?.let { unit ->
                    Text(
                        text = unit,
                        color = habitCardSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style =
                            TextStyle(
                                fontSize = MetricUnitSize,
                                fontWeight = FontWeight.Medium,
                            ),
                    )
                }
                HabitDetailChevron(
                    modifier = Modifier.size(MetricArrowSize),
                    color = habitCardSecondary,
                )
            }
            // Pill-shaped record button; clip and border share one shape, so the fill, ripple and
            // outline follow the same rounded edge.
            Row(
                modifier =
                    Modifier
                        .height(MetricActionHeight)
                        .clip(MetricActionShape)
                        .background(MetricActionFill)
                        .border(MetricActionBorderWidth, MetricActionBorderColor, MetricActionShape)
                        .clickable(role = Role.Button, onClick = onRecord)
                        .padding(horizontal = MetricActionInset),
                horizontalArrangement = Arrangement.spacedBy(MetricActionGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IPlanIcon(
                    icon = AppIcon.Add,
                    contentDescription = null,
                    modifier = Modifier.size(MetricActionIconSize),
                    tint = habitCardInk,
                )
                Text(
                    text = stringResource(R.string.habit_metric_record_add_data),
                    color = habitCardInk,
                    maxLines = 1,
                    style =
                        TextStyle(
                            fontSize = MetricUnitSize,
                            fontWeight = FontWeight.SemiBold,
                        ),
                )
            }
        }
        Spacer(Modifier.height(MetricChartGap))
        // The plot also receives onDetails, so a tap on the chart opens the same details page as
        // the header.
        HabitDetailMetricPlot(
            days = days,
            firstDay = firstDay,
            today = today,
            dayCount = dayCount,
            locale = locale,
            tint = tint,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
            onDetails = onDetails,
        )
    }
}

/**
 * Draws the metric plot, a value axis on the right, first and last date labels, and a drag
 * tooltip. With no days it shows only a centred no-data text.
 */
@Composable
private fun HabitDetailMetricPlot(
    days: List<HabitCardMetricDay>,
    firstDay: LocalDate,
    today: LocalDate,
    dayCount: Int,
    locale: Locale,
    tint: Color,
    modifier: Modifier,
    onDetails: () -> Unit,
) {
    // Selection is dropped when the window start or length changes, so the index is never read
    // against a different window.
    val inspection = remember(firstDay, dayCount) { mutableStateOf<ChartInspection?>(null) }
    // At most two fraction digits, so 3.14159 shows as "3.14" (separators follow the locale).
    val valueFormat = remember(locale) {
        NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 2 }
    }
    // Both date labels show the year as soon as the window starts in a different year than today.
    val sameYear = firstDay.year == today.year
    val firstLabel = remember(locale, firstDay, today) { firstDay.detailDate(locale, !sameYear) }
    val lastLabel = remember(locale, today, firstDay) { today.detailDate(locale, !sameYear) }
    Box(
        modifier = modifier.clickable(role = Role.Button, onClick = onDetails),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = MetricPlotHorizontalInset, vertical = MetricPlotVerticalInset),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .chartInspection(HabitCardChartDays, true) { point -> inspection.value = point },
                ) {
                    HabitMetricPlot(
                        days = days,
                        tint = tint,
                        modifier = Modifier.matchParentSize(),
                        selectedIndex = inspection.value?.index,
                        detailed = true,
                    )
                    inspection.value?.let { point ->
                        MetricChartTooltip(days, firstDay, today, dayCount, locale, valueFormat, point)
                    }
                }
                // Guard needed because minOf and maxOf throw on an empty list; with no days the
                // axis and its gap are left out.
                if (days.isNotEmpty()) {
                    Spacer(modifier = Modifier.width(MetricValueAxisGap))
                    val minimum = days.minOf { it.minimum }
                    val maximum = days.maxOf { it.maximum }
                    BoxWithConstraints(
                        modifier = Modifier
                            .width(MetricValueAxisWidth)
                            .fillMaxHeight(),
                    ) {
                        // The date row's height is subtracted, so the lowest tick's top edge sits
                        // at this height.
                        val availableHeight = (maxHeight - MetricAxisDateHeight).coerceAtLeast(0.dp)
                        // Four evenly spaced ticks from the maximum down to the minimum.
                        val values = if (minimum == maximum) {
                            // A flat series has one tick; the proportion below places it halfway
                            // down.
                            listOf(maximum)
                        } else {
                            // Ticks interpolate from maximum to minimum with ratio index / 3.
                            // Example: maximum 100, minimum 40 gives 100, 80, 60, 40; index 1 is
                            // 100 × 2/3 + 40 × 1/3 = 80.
                            List(MetricValueAxisCount) { index ->
                                val ratio = index.toDouble() / (MetricValueAxisCount - 1)
                                maximum * (1.0 - ratio) + minimum * ratio
                            }
                        }
                        values.forEachIndexed { index, value ->
                            val proportion = if (values.size == 1) 0.5f else index.toFloat() / values.lastIndex
                            // The offset moves each label's top edge, and all labels start at the
                            // box's top-left corner, so only the offset tells them apart.
                            Text(
                                text = metricValueLabel(value, valueFormat),
                                modifier = Modifier.offset(y = availableHeight * proportion),
                                color = habitCardSecondary,
                                style = TextStyle(
                                    fontSize = MetricValueAxisSize,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            // The end padding equals the value axis width plus its gap, so SpaceBetween pins the
            // first date under the plot's left edge and the last under its right edge.
            if (days.isNotEmpty()) {
                Spacer(modifier = Modifier.height(MetricAxisDateGap))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = MetricValueAxisGap + MetricValueAxisWidth)
                        .height(MetricAxisDateHeight),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = firstLabel,
                        color = habitCardSecondary,
                        style = TextStyle(fontSize = MetricAxisDateSize, fontFeatureSettings = "tnum"),
                    )
                    Text(
                        text = lastLabel,
                        color = habitCardSecondary,
                        style = TextStyle(fontSize = MetricAxisDateSize, fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
        // Drawn over the whole plot area, since the axis and date rows are absent when there are
        // no days.
        if (days.isEmpty()) {
            Text(
                text = stringResource(R.string.habit_metric_chart_no_data),
                modifier = Modifier.align(Alignment.Center),
                color = habitCardSecondary,
                style = TextStyle(fontSize = MetricAxisDateSize, fontWeight = FontWeight.Medium),
            )
        }
    }
}

/**
 * Builds the tooltip text for the selected slot: a date or date range, then either the single
 * value or the range and average of that slot.
 */
@Composable
private fun MetricChartTooltip(
    days: List<HabitCardMetricDay>,
    firstDay: LocalDate,
    today: LocalDate,
    dayCount: Int,
    locale: Locale,
    format: NumberFormat,
    inspection: ChartInspection,
) {
    val dailyIndex = inspection.index
    // Maps this index to a day range using divisor 30 and ceiling division. For dayCount = 90,
    // index 0 covers days 0 to 2 and index 1 covers days 3 to 5. With fewer than 30 days a slot
    // may hold no day of its own, so its start is held at its end.
    val visibleEnd = (((dailyIndex + 1) * dayCount + HabitCardChartDays - 1) / HabitCardChartDays - 1)
    val visibleStart = minOf((dailyIndex * dayCount + HabitCardChartDays - 1) / HabitCardChartDays, visibleEnd)
    // A slot with no entry in days has no records and shows the no-data text.
    val day = days.firstOrNull { it.index == dailyIndex }
    // When the slot carries a singleRecordDate, both ends use it, so the label shows that one date
    // instead of the slot's span.
    val startDate = day?.singleRecordDate ?: firstDay.plusDays(visibleStart.toLong())
    val endDate = day?.singleRecordDate ?: firstDay.plusDays(visibleEnd.toLong())
    // The year appears on both ends when either one falls outside today's year.
    val includesYear = startDate.year != today.year || endDate.year != today.year
    // A single day shows one date; otherwise both dates go into the range format string.
    val dateLabel = startDate.detailDate(locale, includesYear).let { start ->
        if (startDate == endDate) start
        else stringResource(
            R.string.habit_metric_chart_date_range_format,
            start,
            endDate.detailDate(locale, includesYear),
        )
    }
    val valueLabel = when {
        // The min, max and single values pass raw = true and show their full value, while the
        // average goes through the two-digit formatter.
        day == null -> stringResource(R.string.habit_metric_chart_no_data)
        // 单次记录直接显示值；多次记录显示最小到最大的区间和均值。
        day.recordCount == 1 -> metricValueLabel(day.average, format, raw = true)
        else -> {
            val range = stringResource(
                R.string.habit_metric_chart_range_format,
                metricValueLabel(day.minimum, format, raw = true),
                metricValueLabel(day.maximum, format, raw = true),
            )
            val average = stringResource(
                R.string.habit_metric_chart_average_format,
                metricValueLabel(day.average, format),
            )
            "$range\n$average"
        }
    }
    // Date line and value lines are joined with newlines, and the centred tooltip shows them as
    // separate rows.
    ChartTooltip(text = "$dateLabel\n$valueLabel", touch = inspection.touch)
}

/** 图表手势：横向拖动时按触点位置选中数据点（nearestPoint 时取最近的点），
 *  拖动结束或取消时清除选择。 */
@Composable
private fun Modifier.chartInspection(
    count: Int,
    nearestPoint: Boolean,
    onSelect: (ChartInspection?) -> Unit,
): Modifier {
    // The pointer coroutine restarts only when count or nearestPoint changes, so the latest
    // onSelect is read through this state instead of being captured.
    val currentOnSelect = rememberUpdatedState(onSelect)
    return pointerInput(count, nearestPoint) {
        // x is divided by the width clamped to at least 1, which avoids dividing by zero before
        // layout; progress is then clamped to 0..1.
        fun updateSelection(position: Offset) {
            val progress = (position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
            // Example: x = 8 px on a 300 px width gives progress 0.0267. Nearest-point mode with
            // count 30 gives round(0.773) = 1; slot mode gives (0.8).toInt() = 0. The final clamp
            // keeps progress 1 in slot mode from reaching count.
            val index = if (nearestPoint) {
                (progress * (count - 1)).roundToInt()
            } else {
                (progress * count).toInt()
            }.coerceIn(0, count - 1)
            // The touch position is in this element's local pixels; ChartTooltip adds it to the
            // anchor's window position.
            currentOnSelect.value(ChartInspection(index, position))
        }
        // Selection starts only once a horizontal drag is recognised, so a tap without movement
        // selects nothing and reaches the clickable.
        detectHorizontalDragGestures(
            onDragStart = { updateSelection(it) },
            onDragEnd = { currentOnSelect.value(null) },
            onDragCancel = { currentOnSelect.value(null) },
            onHorizontalDrag = { change, _ ->
                updateSelection(change.position)
            },
        )
    }
}

/**
 * Shows a black rounded label in a popup, centred above the touch point and kept inside the
 * window.
 */
@Composable
private fun ChartTooltip(text: String, touch: Offset) {
    // Both distances are converted to whole pixels once here, because the position provider works
    // in IntOffset.
    val fingerGap = with(LocalDensity.current) { ChartTooltipFingerGap.roundToPx() }
    val safeInset = with(LocalDensity.current) { ChartTooltipSafeInset.roundToPx() }
    // Keyed on touch, so a new provider is made, and the popup moves, each time the finger moves.
    val positionProvider = remember(fingerGap, safeInset, touch) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // The touch is relative to the anchor, the chart box hosting the popup, so the
                // anchor's window position is added.
                val touchX = anchorBounds.left + touch.x.roundToInt()
                val touchY = anchorBounds.top + touch.y.roundToInt()
                // Horizontally centred on the finger, with its bottom edge fingerGap above it.
                // Near the top of the window, preferredY is negative and the clamp pulls the
                // tooltip down, possibly under the finger.
                val preferredX = touchX - popupContentSize.width / 2
                val preferredY = touchY - fingerGap - popupContentSize.height
                // coerceAtLeast keeps max ≥ safeInset, so coerceIn does not throw when the popup
                // is wider or taller than the window. Example: inset 20, popup width 300, touch x
                // 40 gives preferred -110, clamped to 20.
                val maxX = (windowSize.width - popupContentSize.width - safeInset).coerceAtLeast(safeInset)
                val maxY = (windowSize.height - popupContentSize.height - safeInset).coerceAtLeast(safeInset)
                return IntOffset(
                    x = preferredX.coerceIn(safeInset, maxX),
                    y = preferredY.coerceIn(safeInset, maxY),
                )
            }
        }
    }
    // Not focusable and not dismissed by back or outside taps, so drag events keep reaching the
    // chart. The popup goes away only when the caller stops composing it.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = null,
        properties = PopupProperties(focusable = false, dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        // Width is capped at 240 dp; longer lines wrap, and embedded newlines start new centred
        // rows.
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = ChartTooltipMaxWidth)
                .clip(ChartTooltipShape)
                .background(Color.Black)
                .padding(horizontal = ChartTooltipHorizontalInset, vertical = ChartTooltipVerticalInset),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontSize = ChartTooltipSize,
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

// Draws a chevron stroke; pointsLeft flips which side the tip is on.
@Composable
fun HabitDetailChevron(
    modifier: Modifier,
    color: Color,
    description: String? = null,
    pointsLeft: Boolean = false,
) {
    // Semantics are attached only when a description is given; otherwise the chevron is decorative
    // and adds nothing to the accessibility tree.
    Canvas(
        modifier
            .then(
                description?.let {
                    Modifier.semantics(mergeDescendants = false) {
                        contentDescription = it
                    }
                } ?: Modifier,
            ),
    ) {
        val path = Path()
        // The open path runs (0.36w, 0.18h) → (0.64w, 0.5h) → (0.36w, 0.82h) with its tip on the
        // right. pointsLeft mirrors the x values, and the path is stroked, not filled.
        val horizontalInset = if (pointsLeft) 0.64f else 0.36f
        path.moveTo(size.width * horizontalInset, size.height * 0.18f)
        path.lineTo(size.width * (1f - horizontalInset), size.height * 0.50f)
        path.lineTo(size.width * horizontalInset, size.height * 0.82f)
        drawPath(
            color = color,
            path = path,
            style = Stroke(
                width = size.minDimension * ChevronWidthRatio,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}

/**
 * Asks the locale for its best pattern for month-day (with year when requested), so order and
 * punctuation follow the locale, e.g. "Mar 5" or "Mar 5, 2024" in US English.
 */
private fun LocalDate.detailDate(locale: Locale, includesYear: Boolean): String {
    val skeleton = if (includesYear) "yMMMd" else "MMMd"
    return format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale))
}

// Very large or very small non-zero values bypass the formatter so they are not rounded away.
private fun metricValueLabel(value: Double, formatter: NumberFormat, raw: Boolean = false): String {
    // Examples: 0.004 shows as "0.004" instead of a formatted zero; 1.5e9 shows as "1.5E9". With
    // raw = true, 12345.0 shows as "12345" instead of a grouped "12,345", because ".0" is removed.
    val absolute = abs(value)
    val useFullValue = raw ||
        absolute >= 1_000_000_000 ||
        (value != 0.0 && absolute < 0.01)
    return if (useFullValue) value.toString().removeSuffix(".0") else formatter.format(value)
}

/**
 * Fractions are truncated and negatives clamp to 0. Examples: 3725 gives "1h2m" (seconds dropped),
 * 125 gives "2m5s", 45 gives "45s".
 */
private fun shortHabitDuration(duration: Double): String {
    val value = duration.toLong().coerceAtLeast(0L)
    return buildString {
        if (value >= 3_600) append("${value / 3_600}h${(value / 60) % 60}m")
        else if (value >= 60) append("${value / 60}m${value % 60}s")
        else append("${value}s")
    }
}
