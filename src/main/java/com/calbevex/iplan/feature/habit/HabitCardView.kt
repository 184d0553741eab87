/*
 * Builds a habit summary card in Compose from one HabitCardData value. HabitCardView stacks its
 * sections top to bottom: the title row, then an optional focus chart, one chart per metric, and a
 * month check-in grid with goals under it. Each section depends on its own field of the data.
 * HabitCardTitle draws the row with the timer toggle, and HabitCardMonth lays out today's month as
 * rows of seven square cells. Sizes in the grid are set as ratios of the computed cell size, with
 * caps and floors.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.floor

/**
 * Fractions of a grid cell. The corner radius is capped by CheckInMaxRadius, the check-mark stroke
 * has CheckMarkMinWidth as its floor, and the count text is capped by CountMaxSize.
 */
private const val CheckInRadiusRatio = 0.18f
private const val CheckMarkWidthRatio = 0.09f
private const val CountSizeRatio = 0.58f
private const val FutureAlpha = 0.50f
private const val ReorderTintAlpha = 0.14f

/**
 * Unlike the constants below, these are not private. habitCardInk colours the title, and
 * HabitCardGreen is the fallback tint for metric charts and the reorder highlight.
 */
val habitCardInk = Color(0xFF323328)
val habitCardSecondary = Color(0xFF929384)
val habitCardMuted = Color(0xFFB1B2A6)
val HabitCardGreen = Color(0xFF43B244)

private val HabitCardBackground = Color.White.copy(alpha = 0.92f)
private val HabitCardShadow = Shadow(
    radius = 5.dp,
    color = Color.Black.copy(alpha = 0.034f),
    offset = DpOffset(0.dp, 2.dp)
)
private val HabitCardShape = RoundedCornerShape(12.dp)
private val ContentInset = 12.dp
private val TitleHeight = 24.dp
private val TitleSize = 16.sp
private val TimerStartInset = 8.dp
private val TimerTitleGap = 6.dp
private val TimerLabelGap = 8.dp
private val TimerLabelSize = 12.sp
private val TimerIconSize = 14.dp
private val TimerRunningColor = Color(0xFF4281E2)
private val CheckInOnlyGap = 9.dp
private val CheckInAfterChartGap = 12.dp
private val FocusTopGap = 10.dp
private val MetricGap = 12.dp
private val CheckInGap = 7.dp
private val CheckInMaxRadius = 8.dp
private val CheckInPending = Color(0xFFE8E8E8)
private val CheckInCompleted = Color(0xFF67C56F)
private val CountMaxSize = 18.sp
private val TodayBorderWidth = 1.dp
private val CheckMarkMinWidth = 2.dp

@Composable
fun HabitCardView(
    data: HabitCardData,
    timerEnabled: Boolean,
    onOpen: () -> Unit,
    onToggleTimer: () -> Unit
) {
    // dropShadow comes before clip so the shadow is drawn outside the rounded shape. The second
    // background lays a faint tint over the white card. clickable comes after clip so its ripple
    // stays inside the corners. Padding comes last and is vertical only, so the whole card is
    // tappable and each row sets its own horizontal inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(HabitCardShape, HabitCardShadow)
            .clip(HabitCardShape)
            .background(HabitCardBackground)
            .background(if (data.isReorderTarget) (data.tint ?: HabitCardGreen).copy(alpha = ReorderTintAlpha) else Color.Transparent)
            .clickable(onClick = onOpen)
            .padding(vertical = ContentInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title row sits outside the padded inner column because it uses a narrower start
        // inset when the timer icon is present.
        HabitCardTitle(data, timerEnabled, onToggleTimer)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ContentInset),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each section adds its spacer before itself, so gaps appear only between sections
            // that are actually shown.
            if (data.showsTimer) {
                Spacer(Modifier.height(FocusTopGap))
                // The focus chart falls back to actionBlue when there is no tint, while metric
                // charts fall back to green.
                HabitCardFocusChart(data.focusDurations, data.tint ?: IPlanColors.actionBlue)
            }
            data.metrics.forEach { metric ->
                Spacer(Modifier.height(MetricGap))
                HabitCardMetricChart(metric, data.tint ?: HabitCardGreen)
            }
            // Goals are nested here, so they appear only when check-in counts exist. The gap is
            // 9dp when the grid is the first section under the title and 12dp when it follows a
            // chart.
            data.checkInCounts?.let { counts ->
                Spacer(
                    Modifier.height(
                        if (!data.showsTimer && data.metrics.isEmpty()) CheckInOnlyGap else CheckInAfterChartGap
                    )
                )
                HabitCardMonth(counts, data.today, data.firstWeekday)
                if (data.goals.isNotEmpty()) HabitCardGoalSection(data.goals)
            }
        }
    }
}

@Composable
private fun HabitCardTitle(data: HabitCardData, timerEnabled: Boolean, onToggleTimer: () -> Unit) {
    // The timer counts as running exactly when a label is supplied. No separate flag is read.
    val timerRunning = data.timerLabel != null
    val titleColor = if (timerRunning) TimerRunningColor else habitCardInk
    // With the timer shown, the 14dp icon sits centred in a 24dp box, 5dp inside it. Its left edge
    // therefore lands 8 + 5 = 13dp from the card edge, close to the 12dp inset used without it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(TitleHeight)
            .padding(
                start = if (data.showsTimer) TimerStartInset else ContentInset,
                end = ContentInset
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (data.showsTimer) {
            // The description names the action a tap will perform: stop while running, start
            // otherwise.
            val description = stringResource(
                if (timerRunning) R.string.habit_card_timer_stop else R.string.habit_card_timer_start
            )
            // When timerEnabled is false, the icon is still drawn and described, but taps do
            // nothing.
            Box(
                modifier = Modifier
                    .size(TitleHeight)
                    .semantics {
                        contentDescription = description
                    }
                    .clickable(enabled = timerEnabled, role = Role.Button, onClick = onToggleTimer),
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.size(TimerIconSize)) {
                    // A running timer shows a stop square with corners at 10% of its width.
                    // Otherwise a play triangle is drawn, with its flat side at 12% of the width
                    // and its tip at mid-height on the right edge.
                    if (timerRunning) {
                        drawRoundRect(titleColor, cornerRadius = CornerRadius(size.width * 0.10f))
                    } else {
                        val path = Path().apply {
                            moveTo(size.width * 0.12f, 0f)
                            lineTo(size.width, size.height / 2f)
                            lineTo(size.width * 0.12f, size.height)
                            close()
                        }
                        drawPath(path, titleColor)
                    }
                }
            }
            Spacer(Modifier.width(TimerTitleGap))
        }

        // weight(1f) gives the title all the space left over, so a long title is cut with an
        // ellipsis instead of pushing the timer label off the row.
        Text(
            text = data.title,
            modifier = Modifier.weight(1f),
            color = habitCardInk,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(fontSize = TitleSize, fontWeight = FontWeight.Medium)
        )

        // This gap is added whenever the timer is shown, even if no label follows it.
        if (data.showsTimer) {
            Spacer(Modifier.width(TimerLabelGap))
            // The OpenType "tnum" feature gives every digit the same width, so the label does not
            // shift as the time changes.
            data.timerLabel?.let { label ->
                Text(
                    text = label,
                    color = titleColor,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = TimerLabelSize,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif,
                        fontFeatureSettings = "tnum"
                    )
                )
            }
        }
    }
}

@Composable
private fun HabitCardMonth(
    days: Map<LocalDate, Int>,
    today: LocalDate,
    firstWeekday: Int
) {
    // Only the month containing today is drawn. The grid cells from monthGrid are split into weeks
    // of seven, and a null cell is an empty slot.
    val month = YearMonth.from(today)
    val weeks = monthGrid(month, firstWeekday).chunked(7)

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Six gaps and seven cells must fit the width. For example, at 300dp: (300 − 42) / 7 =
        // 36.86, floored to 36dp. Flooring keeps the row from overflowing, and the lower bound of
        // 0 guards very narrow widths.
        val cell = floor(((maxWidth - CheckInGap * 6) / 7f).value).coerceAtLeast(0f).dp
        // At 36dp, 36 × 0.18 = 6.48dp, which is under the 8dp cap.
        val shape = RoundedCornerShape(minOf(cell * CheckInRadiusRatio, CheckInMaxRadius))

        Column(verticalArrangement = Arrangement.spacedBy(CheckInGap)) {
            weeks.forEach { week ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CheckInGap),
                    verticalAlignment = Alignment.Top
                ) {
                    week.forEach { date ->
                        if (date == null) {
                            Spacer(Modifier.size(cell))
                        } else {
                            // A date missing from the map counts as zero check-ins.
                            val count = days[date] ?: 0
                            // The branches are checked in order. Today with check-ins is blue, any
                            // other day with check-ins is green, an empty future day is faded
                            // grey, and an empty past day or today is plain grey.
                            val background = when {
                                count > 0 && date == today -> IPlanColors.actionBlue
                                count > 0 -> CheckInCompleted
                                date > today -> CheckInPending.copy(alpha = FutureAlpha)
                                else -> CheckInPending
                            }
                            // Only an empty today gets the blue outline, so today stays visible
                            // before any check-in.
                            val todayBorder = if (date == today && count == 0) Modifier.border(TodayBorderWidth, IPlanColors.actionBlue, shape) else Modifier
                            Box(
                                modifier = Modifier
                                    .size(cell)
                                    .background(background, shape)
                                    .then(todayBorder),
                                contentAlignment = Alignment.Center
                            ) {
                                // A count above one shows the number, exactly one shows a check
                                // mark, and zero leaves the cell blank. At 36dp, 36 × 0.58 =
                                // 20.88, which is capped to 18sp. The cell's dp value is used
                                // directly as an sp value.
                                when {
                                    count > 1 -> Text(
                                        text = count.toString(),
                                        color = Color.White,
                                        maxLines = 1,
                                        style = TextStyle(
                                            fontSize = (cell.value * CountSizeRatio).coerceAtMost(CountMaxSize.value).sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    )
                                    // The check mark's points are fractions of the cell. Its
                                    // stroke is 9% of the cell width but never under 2dp, for
                                    // example about 3.24dp in a 36dp cell.
                                    count == 1 -> Canvas(Modifier.matchParentSize()) {
                                        val path = Path().apply {
                                            moveTo(size.width * 0.28f, size.height * 0.52f)
                                            lineTo(size.width * 0.43f, size.height * 0.72f)
                                            lineTo(size.width * 0.76f, size.height * 0.27f)
                                        }
                                        drawPath(
                                            path = path,
                                            color = Color.White,
                                            style = Stroke(
                                                width = (size.width * CheckMarkWidthRatio).coerceAtLeast(CheckMarkMinWidth.toPx()),
                                                cap = StrokeCap.Round,
                                                join = StrokeJoin.Round
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
