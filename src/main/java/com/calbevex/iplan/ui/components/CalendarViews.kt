/*
 * Draws two calendar pieces: a small page-shaped day badge, and a scrollable date picker with one
 * block per month, from minDate's month through maxDate's month. The picker reads the first
 * weekday from LocalAppPreferences and uses it both to rotate the weekday header and to align
 * every month's grid. It opens at the month holding selectedDate, and its only state of its own is
 * the list's scroll position, so the caller owns the selection. Taps on in-month, in-range days go
 * to onDateSelected, and the close button calls onDismiss.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Indexed by DayOfWeek.value - 1, so index 0 is Monday and index 6 is Sunday.
 */
private val WeekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

/** A small calendar page: a band in [accentColor] over the day number. */
@Composable
fun CalendarDayIcon(
    day: Int,
    modifier: Modifier = Modifier,
    accentColor: Color,
) {
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier
            .clip(shape)
            .background(IPlanColors.card)
            .border(IPlanDimensions.borderWidth, IPlanColors.border, shape),
    ) {
        // The two weights split whatever height the caller's modifier gives: 30% for the coloured
        // band and 70% for the number.
        Box(Modifier.fillMaxWidth().weight(0.3f).background(accentColor))
        Box(Modifier.fillMaxWidth().weight(0.7f), contentAlignment = Alignment.Center) {
            Text(day.toString(), color = IPlanColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Month-by-month calendar between [minDate] and [maxDate], opened at [selectedDate]. [today] is
 * marked in the accent colour; a tap reports the day through [onDateSelected].
 */
@Composable
fun CalendarDrawer(
    modifier: Modifier = Modifier,
    selectedDate: LocalDate,
    today: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The preference holds an ISO day number; DayOfWeek.of accepts only 1 to 7 and throws for
    // anything else.
    val firstDay = DayOfWeek.of(LocalAppPreferences.current.calendar.firstWeekday)
    val firstMonth = YearMonth.from(minDate)
    // Counts months inclusively. For example, minDate 2024-11-15 and maxDate 2025-02-03 give 3
    // months between November and February, plus 1, so 4 blocks.
    val monthCount = ChronoUnit.MONTHS.between(firstMonth, YearMonth.from(maxDate)).toInt() + 1
    // The initial item is selectedDate's month offset, clamped into the list, so a date before
    // minDate opens at the first block and one after maxDate opens at the last. This is only the
    // starting position; later changes to selectedDate do not scroll the list.
    val listState = rememberLazyListState(
        ChronoUnit.MONTHS.between(firstMonth, YearMonth.from(selectedDate)).toInt().coerceIn(0, monthCount - 1),
    )
    Column(modifier.fillMaxWidth().background(IPlanColors.paper)) {
        Box(Modifier.fillMaxWidth().height(IPlanDimensions.topBarHeight).padding(horizontal = IPlanDimensions.pageInset)) {
            Text(
                "选择日期",
                Modifier.align(Alignment.Center),
                color = IPlanColors.ink,
                fontSize = IPlanDimensions.topBarTitleFontSize,
                fontWeight = FontWeight.SemiBold,
            )
            IPlanButtonGroup(
                listOf(ButtonAction("关闭", AppIcon.Close, onClick = onDismiss)),
                Modifier.align(Alignment.CenterStart),
                IPlanDimensions.topButtonSide,
            )
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = IPlanDimensions.gap)) {
            // DayOfWeek.plus wraps around the week. With Sunday as the first day, offset 0 gives
            // value 7 and label index 6, and offset 1 gives Monday at index 0.
            repeat(7) { offset ->
                Text(
                    WeekdayLabels[firstDay.plus(offset.toLong()).value - 1],
                    Modifier.weight(1f),
                    color = IPlanColors.secondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = IPlanDimensions.gap), listState) {
            items(monthCount) { index ->
                val month = firstMonth.plusMonths(index.toLong())
                Text(
                    "${month.year}年${month.monthValue}月",
                    Modifier.padding(vertical = 8.dp),
                    color = IPlanColors.ink,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Each month starts on its own row, which begins on the first weekday.
                var week = month.atDay(1).with(TemporalAdjusters.previousOrSame(firstDay))
                // Rows continue while the row's start is on or before the month's last day, so a
                // month gets four to six rows. For example, with Monday first, a month whose 1st
                // is a Wednesday starts its grid two days before the 1st.
                while (week <= month.atEndOfMonth()) {
                    // A fixed copy for this row's content, since week is reassigned after the row
                    // is emitted.
                    val weekStart = week
                    Row(Modifier.fillMaxWidth()) {
                        repeat(7) { offset ->
                            val date = weekStart.plusDays(offset.toLong())
                            val inMonth = YearMonth.from(date) == month
                            val inRange = date >= minDate && date <= maxDate
                            // Leading and trailing cells repeat days of the neighbouring months,
                            // so selected also requires inMonth. Without it, the selected date
                            // would be highlighted twice: once in its own block and once as a
                            // spill-over cell of an adjacent block.
                            val selected = inMonth && date == selectedDate
                            // Only cells that are both in the month and in range are clickable;
                            // out-of-range cells are dimmed to 25% even when they are empty.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .padding(2.dp)
                                    .clip(CircleShape)
                                    .background(if (selected) IPlanColors.accent else Color.Transparent)
                                    .clickable(enabled = inMonth && inRange) { onDateSelected(date) }
                                    .alpha(if (inRange) 1f else 0.25f),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Days of the neighbouring months leave their cells empty.
                                if (inMonth) {
                                    Text(
                                        date.dayOfMonth.toString(),
                                        color = when {
                                            // Selection takes priority over today: a selected
                                            // today gets white text on the accent circle, still in
                                            // bold.
                                            selected -> Color.White
                                            date == today -> IPlanColors.accent
                                            else -> IPlanColors.ink
                                        },
                                        fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                    }
                    week = week.plusWeeks(1)
                }
            }
        }
    }
}
