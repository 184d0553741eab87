/*
 * Draws one seven-day row of a date picker: a Compose Row whose background is painted in
 * drawBehind with holiday cell tints and a rounded accent bar for the part of the selected range
 * that falls in this week, over seven equal clickable cells that each show a day label. Day i of
 * the row is always week plus i days, and the background and the cells both split the width into
 * sevenths, so the painting lines up with the cells. A null end is treated as a one-day range at
 * start. DateSelectionDayLabel centres the day text and tucks an optional holiday mark into the
 * top-right corner through its own measure policy.
 */
package com.calbevex.iplan.ui.components.date

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.feature.calendar.CalendarHoliday
import com.calbevex.iplan.feature.calendar.CalendarHolidayDisplay
import com.calbevex.iplan.feature.calendar.CalendarOptions
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.min

@Composable
fun DateSelectionWeekRow(
    week: LocalDate,
    start: LocalDate?,
    end: LocalDate?,
    today: LocalDate,
    data: DateSelectionData,
    locale: Locale,
    interactionEnabled: Boolean,
    options: CalendarOptions,
    holidays: Map<Long, CalendarHoliday>,
    onDateClicked: (LocalDate) -> Unit
) {

    // A null end collapses the range to the start day alone, so a single tapped date still gets a
    // highlight; when start is null this is null too and no bar is drawn.
    val rangeEnd = end ?: start
    Row(
        Modifier
            .fillMaxWidth()
            .height(DateSelectionMetrics.rowHeight)
            .drawBehind {
                // 节假日背景
                if (options.holidayBackground) {
                    // Holiday tints are drawn before the range bar, so a selected holiday shows
                    // the accent on top of its tint; days without an entry return only from this
                    // repeat lambda.
                    repeat(7) { index ->
                        val day = week.plusDays(index.toLong())
                        val holiday = holidays[day.toEpochDay()] ?: return@repeat
                        val width = size.width / 7f
                        // Days that data does not contain use the disabled alpha, matching the
                        // dimmed text drawn in the cells below.
                        val alpha = if (data.contains(day)) 1f else DateSelectionMetrics.DisabledAlpha
                        drawRect(
                            CalendarHolidayDisplay.background(holiday, options, alpha),
                            topLeft = Offset(index * width, 0f),
                            size = Size(width, size.height)
                        )
                    }
                }

                // 绘制选中范围
                val rangeStart = start ?: return@drawBehind
                val rangeEnd = rangeEnd ?: return@drawBehind
                val weekEnd = week.plusDays(6)
                // Skips the bar when the whole range lies before or after this week, for example a
                // range that ends on the day before week.
                if (rangeStart > weekEnd || rangeEnd < week) return@drawBehind

                // Both offsets are clamped to this week: a range that began earlier starts at
                // column 0, and one that runs on past the week ends at column 6.
                val startOffset = ChronoUnit.DAYS.between(
                    week,
                    if (rangeStart >= week) rangeStart else week
                ).toInt()
                val endOffset = ChronoUnit.DAYS.between(
                    week,
                    if (rangeEnd <= weekEnd) rangeEnd else weekEnd
                ).toInt()
                val cellWidth = size.width / 7f
                // The bar height is the row height minus the inset at top and bottom, capped at
                // the cell width so the rounded ends stay circular; a 48 px row with a 4 px inset
                // and 40 px cells gives min(40, 40) = 40, so the radius is 20.
                val circleSize =
                    min(size.height - DateSelectionMetrics.selectionInset.toPx() * 2, cellWidth)
                val radius = circleSize / 2f
                val startsInWeek = rangeStart >= week
                val endsInWeek = rangeEnd <= weekEnd
                // A start inside this week begins at the left edge of a circle centred in the
                // start cell; otherwise the bar runs from the row's left edge to show that it
                // continues from the previous week. With start in column 2, 40 px cells and radius
                // 18, left = 80 + 20 - 18 = 82.
                val left = startOffset * cellWidth + if (startsInWeek) cellWidth / 2f - radius else 0f
                // On the right, an end inside this week stops at the circle's right edge in the
                // end cell; otherwise the bar fills to the right border of column 6, the full row
                // width.
                val right =
                    endOffset * cellWidth + if (endsInWeek) cellWidth / 2f + radius else cellWidth
                // Only an end that falls in this week is rounded, so a clipped end stays square
                // where the range goes on into the next or previous row.
                val leftRadius = if (startsInWeek) CornerRadius(radius) else CornerRadius.Zero
                val rightRadius = if (endsInWeek) CornerRadius(radius) else CornerRadius.Zero
                drawPath(
                    Path().apply {
                        addRoundRect(
                            RoundRect(
                                left = left,
                                top = (size.height - circleSize) / 2f,
                                right = right,
                                bottom = (size.height + circleSize) / 2f,
                                topLeftCornerRadius = leftRadius,
                                topRightCornerRadius = rightRadius,
                                bottomRightCornerRadius = rightRadius,
                                bottomLeftCornerRadius = leftRadius
                            )
                        )
                    },
                    color = IPlanColors.accent
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each Box has weight 1, so column i here covers the same seventh of the width that column
        // i covers in drawBehind.
        repeat(7) { index ->
            val day = week.plusDays(index.toLong())
            // The check is inclusive at both ends; with end null, only the start day counts as
            // selected.
            val selected = start != null && day >= start && day <= (end ?: start)
            val hasData = data.contains(day)
            // The first day of a month shows a month name instead of "1": zh and ja locales get
            // the month number followed by 月, and every other locale gets the short name from
            // Locale.US.
            val day1Label = day.takeIf { it.dayOfMonth == 1 }?.let {
                if (locale.language in listOf("zh", "ja")) {
                    "${it.monthValue}月"
                } else {
                    it.month.getDisplayName(TextStyle.SHORT, Locale.US)
                }
            }
            val isToday = day == today
            val color = if (isToday) IPlanColors.blue else IPlanColors.ink
            val alpha = if (hasData) 1f else DateSelectionMetrics.DisabledAlpha
            val selectedColor = Color.White
            val normalColor = color.copy(alpha = alpha)

            // The holiday mark depends only on holidayBubble, separate from holidayBackground
            // above.
            val holiday = holidays[day.toEpochDay()]?.takeIf { options.holidayBubble }

            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .semantics(mergeDescendants = false) {
                        // Screen readers get the full localized date in the given locale, and the
                        // selected flag lets them announce whether the day is in the range.
                        contentDescription = day.format(
                            DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                                .withLocale(locale)
                        )
                        this.selected = selected
                    }
                    .clickable(enabled = hasData && interactionEnabled, onClick = { onDateClicked(day) }),
                contentAlignment = Alignment.Center
            ) {
                // 日期文字和角标
                DateSelectionDayLabel(
                    title = day1Label ?: day.dayOfMonth.toString(),
                    color = if (selected) selectedColor else normalColor,
                    today = isToday,
                    mark = holiday?.title,
                    markColor = holiday?.let {
                        // The mark colour takes the same alpha as the day text, so marks on days
                        // without data are dimmed along with them.
                        Color(CalendarHolidayDisplay.rgb(it, options))
                            .copy(alpha = alpha)
                    }
                )
            }
        }
    }
}

/**
 * Centres the day text in the whole cell and, only when both mark and markColor are given, adds a
 * small 9 sp mark placed by the policy below.
 */
@Composable
private fun DateSelectionDayLabel(
    title: String,
    color: Color,
    today: Boolean,
    mark: String?,
    markColor: Color?
) {
    val markPadding = 2.dp
    // The policy is remembered without keys; it reads only markPadding, which is the same fixed
    // value on every call.
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            // Minimum sizes are zero, so each Text keeps its natural size up to the cell size
            // instead of being stretched to fill it.
            val loose = Constraints(maxWidth = width, maxHeight = height)
            val label = measurables.first().measure(loose)
            val mark = measurables.getOrNull(1)?.measure(loose)
            val labelX = (width - label.width) / 2
            val labelY = (height - label.height) / 2
            val markPaddingPx = markPadding.roundToPx()

            layout(width, height) {
                label.place(labelX, labelY)
                // The mark is placed only if it fits with padding on both sides and padding above;
                // otherwise it is measured but never placed, so it does not appear.
                if (mark != null &&
                    width >= mark.width + markPaddingPx * 2 &&
                    height >= mark.height + markPaddingPx
                ) {
                    val markLeft = width - markPaddingPx - mark.width
                    // The mark overlaps the label when its left edge falls inside the label's
                    // right extent and its bottom, at padding plus height, reaches below the
                    // label's top.
                    val overlapsLabel = markLeft < labelX + label.width &&
                        markPaddingPx + mark.height > labelY
                    // When they overlap, the mark is lifted to sit just above the label, clamped
                    // at 0. For example, labelY 14 and a mark height of 11 give a top of 3.
                    val markTop = if (overlapsLabel) {
                        (labelY - mark.height).coerceAtLeast(0)
                    } else {
                        markPaddingPx
                    }
                    mark.place(markLeft, markTop)
                }
            }
        }
    }
    // The label is always the first child and the mark the optional second, which is the order the
    // policy reads through first() and getOrNull(1).
    Layout(
        content = {
            Text(
                title,
                color = color,
                fontSize = DateSelectionMetrics.daySize,
                fontWeight = if (today) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1
            )
            if (mark != null && markColor != null) {
                Text(
                    mark,
                    color = markColor,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 9.sp,
                    maxLines = 1
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = measurePolicy
    )
}
