/*
 * Shows a habit's check-in section: a swipeable month calendar of per-day check-in counts, a link
 * to all records, one card per goal, and a success banner that slides in and out.
 * HabitDetailCheckIn reads the data store owner, snapshot and preferences from composition locals.
 * It turns the habit's check-ins into a date-to-count map and builds goal cards, then hands the
 * counts and a tap handler to HabitDetailMonth. HabitDetailMonth pages months around a fixed
 * anchor page and draws each day with MonthDay, and a tap on a day goes back up to the handler.
 * The caller owns the month offset: it seeds the pager and comes back through onMonthChanged each
 * time a page settles, while HabitCheckInFeedback runs on its own from an integer receipt.
 */
package com.calbevex.iplan.feature.habit

import android.text.format.DateFormat
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Upper limit on the count's font size, as a fraction of the day square's width. A 40 dp square
 * caps the text at 19.2 sp.
 */
private const val CountTextRatio = 0.48f
/**
 * Side of the check icon as a fraction of the day square's width; it is used only when the count
 * is exactly 1.
 */
private const val CheckIconRatio = 0.65f
/**
 * Alpha applied to the square's background for dates after today, whether the square is checked or
 * empty.
 */
private const val FutureDayAlpha = 0.55f
private val MonthShape = RoundedCornerShape(20.dp)
private val MonthHeaderHeight = 58.dp
private val MonthHeaderInset = 16.dp
private val MonthTitleSize = 22.sp
private val MonthButtonInset = 8.dp
private val MonthButtonSide = 44.dp
private val MonthButtonIconSide = 16.dp
private val WeekdayHeight = 30.dp
private val WeekdaySize = 13.sp
private val MonthGridGap = 8.dp
private val MonthBottomInset = 8.dp
/**
 * A day cell is 1.5 times as tall as it is wide. The square below is as tall as the cell is wide,
 * so the date label gets the top half-width of height.
 */
private const val MonthCellHeightRatio = 1.5f
private val MonthDateSize = 15.sp
private val MonthDayShape = RoundedCornerShape(10.dp)
private val MonthDayEmpty = Color(0xFFF3F3F3)
private val MonthDayChecked = Color(0xFFEFAE70)
private val RecordsGap = 8.dp
private val RecordsHeight = 44.dp
private val RecordsSize = 15.sp
private val GoalCardGap = 16.dp
private val GoalCardInset = 16.dp
private val GoalCardShape = RoundedCornerShape(12.dp)
private val GoalCardBorder = 0.66.dp
private val GoalRuleSize = 20.sp
private val GoalPeriodSize = 13.sp
private val GoalResultSize = 15.sp
private val GoalPeriodGap = 6.dp
private val GoalResultGap = 14.dp
private val GoalProgressGap = 8.dp
private val GoalProgressHeight = 8.dp
private val GoalProgressColor = Color(red = 0.23f, green = 0.65f, blue = 0.82f)
private val GoalProgressTrack = Color.Black.copy(alpha = 0.10f)
private val GoalPeriodColor = Color(0xFF808080)
private val FeedbackWidth = 370.dp
private val FeedbackHeight = 60.dp
private val FeedbackMargin = 8.dp
private val FeedbackInset = 16.dp
private val FeedbackShape = RoundedCornerShape(14.dp)
private val FeedbackColor = Color(0xFF4281E2)
private val FeedbackShadow = Shadow(radius = 10.dp, color = Color.Black.copy(alpha = 0.16f), offset = DpOffset(0.dp, 4.dp))
private val FeedbackSize = 15.sp
/**
 * Entry animation length. The banner stays expanded for 280 + 3500 = 3780 ms from the receipt
 * change, then exits over 220 ms.
 */
private const val FeedbackEnteredMillis = 280
private const val FeedbackExitMillis = 220
private const val FeedbackVisibleMillis = 3500L
// 月份分页的中心页，对应 monthOffset 为 0。
private const val MonthAnchor = 12_000

/**
 * Emits the calendar, the records link, the goal cards and the benefit sheet one after another
 * with no wrapping layout, so the parent's container decides how they stack.
 */
@Composable
fun HabitDetailCheckIn(
    habit: LocalEntity,
    today: LocalDate,
    monthOffset: Int,
    actions: ScreenActions,
    onMonthChanged: (Int) -> Unit,
    onCheckedIn: () -> Unit,
) {
    val runtime = LocalDataStoreOwner.current
    val snapshot = LocalCoreSnapshot.current
    val settings = LocalAppPreferences.current
    val firstWeekday = settings.calendar.firstWeekday
    val context = LocalContext.current
    val futureMessage = stringResource(R.string.habit_detail_future_checkin_unavailable)
    // Recomputed only when the snapshot instance or the habit id changes. Dates missing from the
    // resulting map are read as zero check-ins further down.
    val checkInCounts = remember(snapshot, habit.id) {
        checkInCounts(snapshot.related(CoreKind.HabitCheckIn, "habit_id", habit.id))
    }
    val goals = remember(snapshot, habit.id) {
        snapshot.related(CoreKind.HabitGoal, "habit_id", habit.id)
    }
    // Not wrapped in remember. The goal cards are rebuilt on every recomposition from the goals,
    // the repository, the snapshot revision, today and the week-start setting.
    val cards = habitCardGoals(goals, runtime.repository, snapshot.revision, today, firstWeekday)
    // Shared by the tap handler, which shows the membership benefit on it, and by
    // BottomSheetContainerView at the end, which renders it.
    val checkInSheet = rememberBottomSheetContainerState()
    // 未来日期只提示；历史日期需会员；今天记当前时刻，其余日期记在当天中午。
    val checkInDate: (LocalDate) -> Unit =
        remember(context, futureMessage, runtime, checkInSheet, actions, habit, onCheckedIn) {
            { target: LocalDate ->
                val todayDate = LocalDate.now()
                // Branch order matters. A future date never reaches the membership check, and a
                // null membership counts as inactive because of `?.active != true`. Only today, or
                // a past date with an active membership, can reach the write; an archived habit
                // then falls through with no effect. The comparisons use the device's date read at
                // tap time, not the today parameter.
                when {
                    target.isAfter(todayDate) ->
                        Toast.makeText(context, futureMessage, Toast.LENGTH_SHORT).show()
                    // The sheet's action navigates to the membership page.
                    target.isBefore(todayDate) && runtime.cloudState.membership?.active != true ->
                        checkInSheet.showRecordBenefit(RecordBenefit.CheckIn) { actions.openPage(PageId.Membership) }
                    !habit.flag("is_archived") -> {
                        // Today's check-in keeps the exact current instant; a past date becomes
                        // 12:00 in the system time zone on that date.
                        val instant =
                            if (target == todayDate) Instant.now() else target.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
                        // onCheckedIn is passed to runtime.write together with the block. The
                        // block saves one check-in for this habit at the chosen instant.
                        runtime.write(onCheckedIn) {
                            it.saveHabitCheckIn(habit, instant)
                        }
                    }
                }
            }
        }
    // Counts and the tap handler flow down to the calendar; the chosen date comes back up through
    // checkInDate.
    HabitDetailMonth(today, checkInCounts, firstWeekday, monthOffset, onMonthChanged, checkInDate)
    Spacer(Modifier.height(RecordsGap))
    // The whole 44 dp-tall full-width row is the tap target, with its label aligned to the end. It
    // opens the all-check-ins page for this habit's id.
    Box(
        Modifier.fillMaxWidth().height(RecordsHeight)
            .clickable(onClickLabel = null, role = Role.Button) { actions.openEntity(PageId.AllCheckIns, habit.id) },
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(
            stringResource(R.string.habit_checkin_view_all_records),
            color = IPlanColors.actionBlue,
            style = TextStyle(fontSize = RecordsSize, fontWeight = FontWeight.Medium),
        )
    }
    // Each goal gets its own card, with a gap placed before every card, including the first.
    // Tapping a card opens the goal editor with that goal entity's id.
    cards.forEach { goal ->
        Spacer(Modifier.height(GoalCardGap))
        HabitDetailGoalCard(goal, today) { actions.openEntity(PageId.GoalEditor, goal.goal.id) }
    }
    // The sheet is disabled while the runtime is busy, and its background follows the paper colour
    // setting.
    BottomSheetContainerView(
        state = checkInSheet,
        enabled = !runtime.busy,
        background = settings.paperColor.color,
    )
}

/**
 * Month calendar whose anchor page always shows today's month; other pages are offsets from it.
 */
@Composable
private fun HabitDetailMonth(
    today: LocalDate,
    checkInCounts: Map<LocalDate, Int>,
    firstWeekday: Int,
    monthOffset: Int,
    onMonthChanged: (Int) -> Unit,
    onCheckInDate: (LocalDate) -> Unit,
) {
    val locale = LocalConfiguration.current.locales[0]
    // Cached per locale. The title uses the locale's best pattern for year plus full month name.
    val monthTitleFormat = remember(locale) {
        DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "yMMMM"), locale)
    }
    val displayedMonth = YearMonth.from(today)
    // The pager has 12000 * 2 + 1 = 24001 pages and starts at the anchor plus monthOffset. For
    // example, an offset of -2 opens two months before today's month.
    val pagerState = rememberPagerState(MonthAnchor + monthOffset) { MonthAnchor * 2 + 1 }
    val scope = rememberCoroutineScope()
    // The title follows settledPage, so it changes only when a swipe finishes, not while dragging.
    val activeMonth = monthFor(displayedMonth, pagerState.settledPage)
    // Reports the settled page as an offset from the anchor. It also runs on first composition,
    // echoing the starting offset back to the caller.
    LaunchedEffect(pagerState.settledPage) { onMonthChanged(pagerState.settledPage - MonthAnchor) }

    Column(
        Modifier.fillMaxWidth()
            .clip(MonthShape)
            .background(Color.White),
    ) {
        Row(
            Modifier.fillMaxWidth().height(MonthHeaderHeight)
                .padding(start = MonthHeaderInset, end = MonthButtonInset),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                activeMonth.format(monthTitleFormat),
                Modifier.weight(1f),
                color = habitCardInk,
                style = TextStyle(fontSize = MonthTitleSize, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Both arrows step from currentPage, so pressing during an animation continues from
            // the page currently shown.
            MonthArrow(true) { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } }
            MonthArrow(false) { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } }
        }

        Row(
            Modifier.fillMaxWidth().height(WeekdayHeight).padding(horizontal = MonthGridGap),
            horizontalArrangement = Arrangement.spacedBy(MonthGridGap), verticalAlignment = Alignment.CenterVertically,
        ) {
            // DayOfWeek counts 1 = Monday through 7 = Sunday. With firstWeekday 7, index 0 gives
            // (6 + 0) % 7 + 1 = 7 (Sunday) and index 1 gives 1 (Monday). A firstWeekday outside
            // 1..7 makes DayOfWeek.of throw.
            repeat(7) { index ->
                // 从设置的每周第一天起依次排列星期
                val day = DayOfWeek.of((firstWeekday - 1 + index) % 7 + 1)
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(
                        day.getDisplayName(
                            java.time.format.TextStyle.SHORT_STANDALONE,
                            locale,
                        ),
                        color = habitCardMuted,
                        style = TextStyle(fontSize = WeekdaySize, fontWeight = FontWeight.Medium),
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(Modifier.height(MonthGridGap))
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = MonthGridGap)) {
            // Seven columns share six gaps; the result is floored at zero. For example, 343 dp
            // gives (343 - 48) / 7 ≈ 42.1 dp wide and 63.2 dp tall.
            val cellWidth = ((maxWidth - MonthGridGap * 6) / 7).coerceAtLeast(0.dp)
            val cellHeight = cellWidth * MonthCellHeightRatio
            val page = pagerState.currentPage
            val pageFraction = pagerState.currentPageOffsetFraction
            // The neighbour in the drag direction: a non-negative fraction points at the next
            // page, a negative one at the previous page, clamped to the pager's range. At fraction
            // 0 the weight below is 0, so the height equals the current page's.
            val targetPage = (page + if (pageFraction >= 0f) 1 else -1).coerceIn(0, pagerState.pageCount - 1)
            // 按当前页与目标页的周数插值高度，横滑时平滑过渡。
            val currentRows = monthGrid(monthFor(displayedMonth, page), firstWeekday).size / 7
            val targetRows = monthGrid(monthFor(displayedMonth, targetPage), firstWeekday).size / 7
            // Example: moving from a 5-row month to a 6-row month at fraction 0.4 gives 5.4 rows.
            // With 63.2 dp cells, that is 63.2 * 5.4 + 8 * 4.4 dp of height.
            val visibleRows = currentRows + (targetRows - currentRows) * abs(pageFraction)
            // The pager takes the interpolated height and clips to it. Each page's column is
            // unbounded, so a 6-row grid keeps its full size and is cut off rather than squeezed.
            HorizontalPager(
                pagerState,
                Modifier.fillMaxWidth()
                    .height(cellHeight * visibleRows + MonthGridGap * (visibleRows - 1))
                    .clipToBounds(),
                verticalAlignment = Alignment.Top,
            ) { page ->
                Column(
                    Modifier.wrapContentHeight(Alignment.Top, unbounded = true),
                    verticalArrangement = Arrangement.spacedBy(MonthGridGap),
                ) {
                    // Null entries in the grid are padding days. They are drawn as blank spacers
                    // of cell size so the weekday columns stay aligned.
                    monthGrid(monthFor(displayedMonth, page), firstWeekday).chunked(7).forEach { week ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(MonthGridGap),
                            verticalAlignment = Alignment.Top,
                        ) {
                            week.forEach { date ->
                                if (date == null) {
                                    Spacer(Modifier.size(cellWidth, cellHeight))
                                } else {
                                    MonthDay(
                                        date,
                                        today,
                                        checkInCounts[date] ?: 0,
                                        Modifier.size(cellWidth, cellHeight),
                                        onCheckInDate,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(MonthBottomInset))
    }
}

/**
 * Maps a pager page to a month relative to the anchor month. Page 11999 is one month before it,
 * and page 12001 is one month after.
 */
private fun monthFor(anchor: YearMonth, page: Int): YearMonth =
    anchor.plusMonths((page - MonthAnchor).toLong())

/**
 * The previous flag selects both the accessibility label and the chevron direction.
 */
@Composable
private fun MonthArrow(previous: Boolean, onClick: () -> Unit) {
    val label =
        stringResource(
            if (previous) R.string.habit_detail_previous_month else R.string.habit_detail_next_month,
        )
    // A 44 dp tap target around a 16 dp icon.
    Box(
        Modifier.size(MonthButtonSide).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        HabitDetailChevron(
            Modifier.size(MonthButtonIconSide),
            habitCardInk,
            label,
            previous,
        )
    }
}

@Composable
private fun MonthDay(date: LocalDate, today: LocalDate, count: Int, modifier: Modifier, onCheckInDate: (LocalDate) -> Unit) {
    // Compares against the today parameter, so the styling follows the caller's date.
    val isFuture = date.isAfter(today)
    val isToday = date == today
    // Future dates are muted, today is blue, and past dates use the ink colour.
    val labelColor = when {
        isFuture -> habitCardMuted
        isToday -> IPlanColors.actionBlue
        else -> habitCardInk
    }
    // Every cell is clickable, including future dates; the handler decides what a tap does.
    Column(modifier.clickable(role = Role.Button) { onCheckInDate(date) }, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            Text(
                date.dayOfMonth.toString(),
                color = labelColor,
                style = TextStyle(
                    fontSize = MonthDateSize,
                    fontWeight = if (isToday) FontWeight.SemiBold else FontWeight.Medium,
                ),
            )
        }
        // Any count above zero uses the checked colour, and future dates get the reduced alpha on
        // either colour.
        BoxWithConstraints(
            Modifier.fillMaxWidth().aspectRatio(1f)
                .background(
                    (if (count > 0) MonthDayChecked else MonthDayEmpty).copy(alpha = if (isFuture) FutureDayAlpha else 1f),
                    MonthDayShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A count of 0 shows an empty square, 1 shows a check icon, and more than 1 shows the
            // number.
            if (count == 1) {
                IPlanIcon(
                    AppIcon.Check,
                    contentDescription = null,
                    modifier = Modifier.size(maxWidth * CheckIconRatio),
                    tint = Color.White,
                )
            } else if (count > 1) {
                // 字号随位数缩小，保证次数放得进格子
                val number = count.toString()
                val numericBudget = (maxWidth.value - 8f).coerceAtLeast(0f)
                // Takes the smaller of the cap and a size shared among the digits. With a 40 dp
                // square, the budget is 32. For "12", 32 * 1.55 / 2 = 24.8, so the 19.2 cap wins.
                // For "123", the size is about 16.5 sp.
                val fitted = minOf(maxWidth.value * CountTextRatio, numericBudget * 1.55f / number.length).sp
                Text(
                    number,
                    color = Color.White,
                    style = TextStyle(fontSize = fitted, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Card showing a goal's rule, its period, a coloured result line and an optional progress bar; a
 * tap is handed to onClick.
 */
@Composable
fun HabitDetailGoalCard(card: HabitCardGoal, today: LocalDate, onClick: () -> Unit) {
    val locale = LocalConfiguration.current.locales[0]
    // A bounded goal parses start_date and end_date with LocalDate.parse, which throws on text it
    // cannot parse. Any other period mode shows the long-term string.
    val period = if (card.goal.text("period_mode") == "bounded") card.goal.run {
        val start = LocalDate.parse(text("start_date"))
        val end = LocalDate.parse(text("end_date"))
        // The formatted range is cached by start, end, today's year and locale.
        remember(start, end, today.year, locale) {
            val sameYear = start.year == end.year
            // The start date omits the year only when both dates fall in the same year and that
            // year is the current one.
            val startSkeleton = if (sameYear && start.year == today.year) "MMMd" else "yMMMd"
            // The end shows only the day within the same month, month and day within the same
            // year, and the full date across years. The two parts are joined with an en dash.
            val endSkeleton = if (!sameYear) "yMMMd" else if (start.month == end.month) "d" else "MMMd"
            formatGoalDate(locale, start, startSkeleton) + "\u2013" + formatGoalDate(locale, end, endSkeleton)
        }
    } else stringResource(R.string.habit_goal_card_long_term)
    // The padding comes after clickable, so the ripple and tap area cover the whole card, border
    // included.
    Column(
        Modifier.fillMaxWidth()
            .clip(GoalCardShape).background(Color.White)
            .border(GoalCardBorder, IPlanColors.border, GoalCardShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(GoalCardInset),
    ) {
        Text(card.rule, color = habitCardInk, style = TextStyle(fontSize = GoalRuleSize, fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(GoalPeriodGap))
        Text(period, color = GoalPeriodColor, style = TextStyle(fontSize = GoalPeriodSize))
        Spacer(Modifier.height(GoalResultGap))
        Text(card.result, color = card.resultColor, style = TextStyle(fontSize = GoalResultSize, fontWeight = FontWeight.Medium))
        // The bar appears only when detailProgress is not null. Its fill width is that fraction of
        // the track's width.
        card.detailProgress?.let { progress ->
            Spacer(Modifier.height(GoalProgressGap))
            Box(
                Modifier.fillMaxWidth().height(GoalProgressHeight)
                    .clip(RoundedCornerShape(GoalProgressHeight / 2f))
                    .background(GoalProgressTrack),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    Modifier.fillMaxWidth(progress).fillMaxHeight()
                        .background(GoalProgressColor),
                )
            }
        }
    }
}

/**
 * Builds the locale's best pattern for the given skeleton on each call.
 */
private fun formatGoalDate(locale: Locale, date: LocalDate, skeleton: String): String =
    date.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale))

// receipt 变化时显示反馈，停留一段时间后自动收起；点击或上滑也可收起。
@Composable
fun HabitCheckInFeedback(receipt: Int, modifier: Modifier = Modifier) {
    // Local state; it survives receipt changes and is set by the effect, by tap or by an upward
    // drag.
    var expanded by remember { mutableStateOf(false) }
    LaunchedEffect(receipt) {
        // A receipt of 0 shows nothing, so the first composition with 0 stays hidden. A new
        // receipt restarts the effect and cancels the pending delay, so each change gets the full
        // display time.
        if (receipt == 0) return@LaunchedEffect
        expanded = true
        delay(FeedbackEnteredMillis + FeedbackVisibleMillis)
        expanded = false
    }
    // Both slides use the banner's full height upwards: it enters from above and leaves the same
    // way.
    AnimatedVisibility(
        expanded,
        modifier.padding(FeedbackMargin),
        slideInVertically(tween(FeedbackEnteredMillis)) { -it },
        slideOutVertically(tween(FeedbackExitMillis)) { -it },
    ) {
        // Width is capped at 370 dp. The shadow is drawn before clipping so it shows outside the
        // shape. A polite live region lets accessibility services announce the text. Only an
        // upward drag (negative dragAmount) or a tap dismisses the banner. After a manual dismiss,
        // the effect's later false assignment changes nothing.
        Box(
            Modifier.widthIn(max = FeedbackWidth)
                .fillMaxWidth()
                .height(FeedbackHeight)
                .dropShadow(FeedbackShape, FeedbackShadow)
                .clip(FeedbackShape)
                .background(FeedbackColor)
                .semantics { liveRegion = LiveRegionMode.Polite }
                .pointerInput(Unit) {
                    detectVerticalDragGestures { _, dragAmount ->
                        if (dragAmount < 0f) expanded = false
                    }
                }
                .clickable { expanded = false }
                .padding(horizontal = FeedbackInset),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                stringResource(R.string.habit_checkin_success_title),
                color = Color.White,
                style = TextStyle(fontSize = FeedbackSize, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
