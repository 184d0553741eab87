/*
 * Builds the holiday display settings page: two toggles, rest and work color rows, a 0–100 percent
 * alpha stepper, and a three-week calendar preview of 1 October of the current year. Tapping a
 * color row saves the scroll offset, sets pickingRestFor and shows HolidayColorPanel. The panel
 * reports its measured height, which gives pickerSheetTop. A LaunchedEffect then shrinks the
 * preview rows and scrolls so the preview sits just above the sheet. When the sheet closes, the
 * effect restores full rows and the saved offset. Each change is written through
 * preferences.updateCalendar as a copy of the current calendar options.
 */
package com.calbevex.iplan.feature.calendar

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import kotlin.math.roundToInt

/**
 * Number of week rows in the preview; the row-height fitting multiplies by it, and so does the
 * preview view's height.
 */
internal const val HolidayPreviewWeeks = 3

private const val PreviewAnimationMillis = 280

private val SettingsInset = 16.dp
private val PreviewInset = 12.dp
private val PreviewTitleHeight = 28.dp
private val PreviewWeekdayHeight = 24.dp
private val PreviewRowHeight = 64.dp
/**
 * Lower bound when rows shrink to fit above the color sheet; PreviewRowHeight is the upper bound
 * and the resting value.
 */
private val PreviewMinimumRowHeight = 26.dp
private val PreviewTitleSize = 14.sp
private val PreviewWeekdaySize = 12.sp
private val SwatchSize = 30.dp
private val SwatchRadius = 6.dp
private val ColorArrowSize = 12.dp
private val HolidayRowHeight = 56.dp
private val StepButtonSide = 32.dp
private val StepValueWidth = 42.dp
private val StepControlGap = 4.dp
private val StepSymbolFont = 18.sp
private val StepValueFont = 14.sp

@Composable
fun CalendarHolidaySettings(preferences: AppPreferences, onBack: () -> Unit) {
    val calendar = preferences.calendar
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    val view = LocalView.current
    val haptic = LocalHapticFeedback.current
    // Tri-state: null means no color sheet, true means editing the rest color, false means editing
    // the work color; saveable so an open sheet survives recreation.
    var pickingRestFor by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // Offset to return to after the sheet closes. It stays non-null until the restore animation
    // ends, which keeps the bottom spacer in place during that scroll.
    var scrollBeforePicking by rememberSaveable { mutableStateOf<Int?>(null) }
    // Zero means the sheet has not been measured yet; pickerSheetTop stays NaN until onSizeChanged
    // reports a height.
    var pickerSheetHeightPx by remember { mutableIntStateOf(0) }
    val navigationBarsBottomPx = WindowInsets.navigationBars.getBottom(density)
    val rootView = view.rootView
    // Bottom edge of the root window in screen pixels, so it can be compared with screen positions
    // from onGloballyPositioned.
    val windowLocation = IntArray(2)
    rootView.getLocationOnScreen(windowLocation)
    val rootWindowHeightPx = rootView.height
    val rootWindowBottom = windowLocation[1] + rootWindowHeightPx
    // Screen y where the sheet begins, given that it rests on the navigation bar. Example: window
    // top 0, height 2400, nav bar 60, sheet 900 gives 2400 − 60 − 900 = 1440.
    val pickerSheetTop = if (pickerSheetHeightPx > 0) {
        (rootWindowBottom - navigationBarsBottomPx - pickerSheetHeightPx).toFloat()
    } else {
        Float.NaN
    }
    // Preview bottom in content coordinates as if rows were full height, so it does not move when
    // the page scrolls or the rows shrink.
    var previewBottomAtFullRows by remember { mutableStateOf(Float.NaN) }
    // Screen y of the scroll viewport's top, reported by PageScaffold.
    var viewportTop by remember { mutableFloatStateOf(0f) }
    var previewRowHeight by remember { mutableStateOf(PreviewRowHeight) }

    // Restarts whenever the sheet opens, closes or is measured, the preview moves, or the scroll
    // range grows after the spacer is added.
    LaunchedEffect(
        pickingRestFor,
        pickerSheetTop,
        previewBottomAtFullRows,
        viewportTop,
        scrollState.maxValue,
    ) {
        // While the sheet is open but not yet measured, neither branch runs and nothing changes.
        if (pickingRestFor != null && pickerSheetTop.isFinite() && previewBottomAtFullRows.isFinite()) {
            // Shrink the preview rows so the whole preview fits above the color sheet.
            val availableHeight = with(density) { (pickerSheetTop - viewportTop).toDp() }
            // Example: 200dp available minus 32 + 24 + 28 + 24 = 108dp of fixed parts leaves 92dp,
            // so each of 3 rows gets about 30.7dp. With 150dp available each row would get 14dp,
            // which is raised to the 26dp minimum.
            previewRowHeight = (
                (availableHeight - SettingsInset * 2 - PreviewInset * 2 - PreviewTitleHeight - PreviewWeekdayHeight) /
                    HolidayPreviewWeeks
                ).coerceIn(PreviewMinimumRowHeight, PreviewRowHeight)
            // Distance the preview bottom moves up because of shrinking; with 30.7dp rows it is
            // (64 − 30.7) × 3 ≈ 100dp.
            val animateDownPx = with(density) { ((PreviewRowHeight - previewRowHeight) * HolidayPreviewWeeks).toPx() }
            // Scroll offset that places the shrunk preview bottom SettingsInset above the sheet
            // top: on-screen bottom = previewBottomAtFullRows − animateDownPx − scroll. A negative
            // result means it already fits, so the offset is clamped to 0.
            val fittedBottomPx = (
                previewBottomAtFullRows - animateDownPx - pickerSheetTop +
                    with(density) { SettingsInset.toPx() }
                ).roundToInt().coerceAtLeast(0)
            // Clamped to maxValue; the spacer added below the preview is what makes enough range
            // available.
            scrollState.animateScrollTo(fittedBottomPx.coerceAtMost(scrollState.maxValue), tween(PreviewAnimationMillis))
        } else if (pickingRestFor == null) {
            previewRowHeight = PreviewRowHeight
            scrollBeforePicking?.let { restoreScroll ->
                scrollState.animateScrollTo(restoreScroll.coerceAtMost(scrollState.maxValue), tween(PreviewAnimationMillis))
            }
            // Cleared only after the restore animation returns, so the spacer is kept until the
            // scroll has finished.
            scrollBeforePicking = null
        }
    }

    PageScaffold(
        title = PageId.ChinaHolidayDisplay.title,
        onBack = onBack,
        contentInset = SettingsInset,
        scrollState = scrollState,
        onScrollViewportTop = { viewportTop = it },
    ) {
        SuperItemGroup {
            SuperItemRow(
                "小气泡",
                SuperItemType.Toggle(calendar.holidayBubble) { checked ->
                    preferences.updateCalendar(preferences.calendar.copy(holidayBubble = checked))
                },
                modifier = Modifier.height(HolidayRowHeight),
            )
            ItemDivider()
            SuperItemRow(
                "背景板",
                SuperItemType.Toggle(calendar.holidayBackground) { checked ->
                    preferences.updateCalendar(preferences.calendar.copy(holidayBackground = checked))
                },
                modifier = Modifier.height(HolidayRowHeight),
            )
        }
        SuperItemGroup {
            // Remember the scroll position and open the color sheet for rest or work days.
            fun selectColor(rest: Boolean) {
                // Saved before the sheet appears, so the offset is the one the user had chosen.
                scrollBeforePicking = scrollState.value
                // Forces a fresh measurement so a stale sheet height is not used for the new
                // sheet.
                pickerSheetHeightPx = 0
                pickingRestFor = rest
            }
            HolidayColorRow("休息日填色", calendar.restColor) { selectColor(true) }
            ItemDivider()
            HolidayColorRow("补班日颜色", calendar.workColor) { selectColor(false) }
            ItemDivider()
            SuperItemRow(
                "背景板透明度",
                SuperItemType.Custom {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(StepControlGap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Reads preferences.calendar anew rather than the captured calendar, so
                        // quick taps build on the latest value. At 0 or 100 there is no haptic
                        // tick and no write.
                        fun adjust(delta: Int) {
                            val current = preferences.calendar
                            val alpha = (current.holidayAlpha + delta).coerceIn(0, 100)
                            if (current.holidayAlpha != alpha) {
                                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                preferences.updateCalendar(current.copy(holidayAlpha = alpha))
                            }
                        }
                        // Disabled at the bounds, so the minus button cannot push the alpha below
                        // 0 and the plus button cannot push it above 100.
                        HolidayStepButton("\u2212", calendar.holidayAlpha > 0) { adjust(-1) }
                        Text(
                            "${calendar.holidayAlpha}%",
                            modifier = Modifier.width(StepValueWidth),
                            color = IPlanColors.secondary,
                            fontSize = StepValueFont,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                        HolidayStepButton("+", calendar.holidayAlpha < 100) { adjust(1) }
                    }
                },
                modifier = Modifier.height(HolidayRowHeight),
            )
        }
        HolidayCalendarPreview(
            calendar,
            previewRowHeight,
            Modifier.onGloballyPositioned { coordinates ->
                val top = coordinates.positionOnScreen().y
                if (top.isFinite()) {
                    // Bottom of the preview in content coordinates, as if the rows had full height.
                    val animateDownPx = with(density) {
                        ((PreviewRowHeight - previewRowHeight) * HolidayPreviewWeeks).roundToPx()
                    }
                    // Adding the scroll offset converts to content coordinates, and adding
                    // animateDownPx undoes the current shrink. Example: top 900, height 300,
                    // scroll 200, shrink 100 gives 1500.
                    previewBottomAtFullRows =
                        (top.roundToInt() + coordinates.size.height + scrollState.value + animateDownPx).toFloat()
                }
            },
        )
        // Also kept while the restore scroll runs after closing, because pickerSheetHeightPx keeps
        // its last value, so content does not shrink mid-animation.
        if ((pickingRestFor != null || scrollBeforePicking != null) && pickerSheetTop.isFinite()) {
            // Room below the preview so it can scroll above the color sheet.
            val spacerHeight = with(density) { (rootWindowBottom - pickerSheetTop).coerceAtLeast(0f).toDp() }
            Spacer(Modifier.height(spacerHeight))
        }
    }
    // Closing sets pickingRestFor to null, which starts the restore branch of the effect; each
    // color pick is written immediately to the chosen field.
    pickingRestFor?.let { pickingRest ->
        HolidayColorPanel(
            if (pickingRest) calendar.restColor else calendar.workColor,
            { rgb ->
                val current = preferences.calendar
                preferences.updateCalendar(
                    if (pickingRest) current.copy(restColor = rgb) else current.copy(workColor = rgb)
                )
            },
            { pickingRestFor = null },
            preferences.paperColor.color,
            Modifier.onSizeChanged { pickerSheetHeightPx = it.height },
        )
    }
}

@Composable
private fun HolidayColorRow(title: String, rgb: Int, onClick: () -> Unit) {
    SuperItemRow(
        title,
        SuperItemType.Custom(onClick) {
            val shape = RoundedCornerShape(SwatchRadius)
            // OR-ing with 0xFF000000 forces the top byte to full, so the swatch is always drawn
            // opaque whatever the stored alpha bits are.
            Box(
                Modifier
                    .size(SwatchSize)
                    .background(Color(rgb or 0xFF000000.toInt()), shape)
                    .border(IPlanDimensions.borderWidth, IPlanColors.border, shape)
            )
            IPlanIcon(AppIcon.Arrow, null, Modifier.size(ColorArrowSize), IPlanColors.secondary)
        },
        modifier = Modifier.height(HolidayRowHeight),
    )
}

@Composable
private fun HolidayStepButton(symbol: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.size(StepButtonSide),
        enabled = enabled,
        contentPadding = PaddingValues(0.dp),
    ) {
        // The symbol is dimmed to 35 percent opacity when the button is disabled.
        Text(
            symbol,
            color = IPlanColors.actionBlue.copy(alpha = if (enabled) 1f else 0.35f),
            fontSize = StepSymbolFont,
        )
    }
}

@Composable
private fun HolidayCalendarPreview(options: CalendarOptions, rowHeight: Dp, modifier: Modifier) {
    // The preview is always fixed on 1 October of the current year.
    val previewDate = LocalDate.of(LocalDate.now().year, 10, 1)
    val week = calendarWeek(previewDate.toEpochDay(), options.firstWeekday)
    val holidays = calendarHolidays(options, previewDate.year)
    // Rebuilt only when options or holidays change, so unrelated recompositions reuse the same
    // snapshot.
    val snapshot = remember(options, holidays) {
        CalendarSnapshot(emptyList(), emptyList(), emptyMap(), emptyList(), options, holidays)
    }
    val locale = LocalConfiguration.current.locales[0]
    // Chinese locales get a pattern like 2024年10月, others one like October 2024.
    val monthLabel = previewDate.format(
        DateTimeFormatter.ofPattern(if (locale.language == "zh") "yyyy年M月" else "MMMM yyyy", locale)
    )
    SuperItemGroup(modifier) {
        Column(Modifier.fillMaxWidth().padding(PreviewInset)) {
            Box(Modifier.height(PreviewTitleHeight), contentAlignment = Alignment.CenterStart) {
                Text(
                    "日历预览 · $monthLabel",
                    color = IPlanColors.ink,
                    fontSize = PreviewTitleSize,
                    fontWeight = FontWeight.Medium,
                )
            }
            Row(Modifier.fillMaxWidth().height(PreviewWeekdayHeight)) {
                for (index in 0 until 7) {
                    // Rotates ISO weekday numbers, Monday = 1, to start at firstWeekday. Example:
                    // firstWeekday 7 gives index 0 → (6 + 0) % 7 + 1 = 7, Sunday, and index 1 → 1,
                    // Monday. firstWeekday must be 1–7 for DayOfWeek.of to accept the result.
                    val day = DayOfWeek.of((options.firstWeekday - 1 + index) % 7 + 1)
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        // Chinese uses narrow names, other locales use short ones.
                        Text(
                            day.getDisplayName(
                                if (locale.language == "zh") TextStyle.NARROW else TextStyle.SHORT,
                                locale,
                            ),
                            color = IPlanColors.secondary,
                            fontSize = PreviewWeekdaySize,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
            // Height follows rowHeight times the week count, so a change to previewRowHeight
            // resizes the view. update runs again on recomposition and passes the current week and
            // snapshot.
            AndroidView(
                factory = ::PlanCalendarView,
                modifier = Modifier.fillMaxWidth().height(rowHeight * HolidayPreviewWeeks),
                update = { it.showHolidayPreview(week, snapshot) },
            )
        }
    }
}
