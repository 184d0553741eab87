package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt

private val ChartTooltipShape = RoundedCornerShape(6.dp)
private val ChartTooltipHorizontalInset = 8.dp
private val ChartTooltipVerticalInset = 4.dp
private val ChartTooltipFingerGap = 42.dp
private val ChartTooltipSafeInset = 8.dp
private val ChartTooltipMaxWidth = 240.dp
private val ChartTooltipSize = 12.sp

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
    // index 0 covers days 0 to 2 and index 1 covers days 3 to 5.
    val visibleStart = (dailyIndex * dayCount + 29) / 30
    val visibleEnd = (((dailyIndex + 1) * dayCount + 29) / 30 - 1)
    val day = days.firstOrNull { it.index == dailyIndex }
    // A day with a single record date shows that exact date instead of the computed range.
    val startDate = day?.singleRecordDate ?: firstDay.plusDays(visibleStart.toLong())
    val endDate = day?.singleRecordDate ?: firstDay.plusDays(visibleEnd.toLong())
    // The year is shown whenever either end of the range falls outside the current year.
    val includesYear = startDate.year != today.year || endDate.year != today.year
    val dateLabel = startDate.detailDate(locale, includesYear).let { start ->
        if (startDate == endDate) start
        else stringResource(
            R.string.habit_metric_chart_date_range_format,
            start,
            endDate.detailDate(locale, includesYear),
        )
    }
    val valueLabel = when {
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
    // The pointerInput block restarts only when count or nearestPoint changes, so the callback is
    // read through state to always call the latest one.
    val currentOnSelect = rememberUpdatedState(onSelect)
    return pointerInput(count, nearestPoint) {
        fun updateSelection(position: Offset) {
            // coerceAtLeast(1) avoids dividing by zero before layout. Clamping keeps drags past
            // the edges on the first or last item.
            val progress = (position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
            // nearestPoint spreads count - 1 intervals across the width, so the edges hit the
            // first and last points. Otherwise there are count equal slots. With count = 5 and
            // progress 1.0, the slot is 5, clamped to 4. count must be at least 1, because
            // coerceIn throws on an empty range.
            val index = if (nearestPoint) {
                (progress * (count - 1)).roundToInt()
            } else {
                (progress * count).toInt()
            }.coerceIn(0, count - 1)
            currentOnSelect.value(ChartInspection(index, position))
        }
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

@Composable
private fun ChartTooltip(text: String, touch: Offset) {
    val fingerGap = with(LocalDensity.current) { ChartTooltipFingerGap.roundToPx() }
    val safeInset = with(LocalDensity.current) { ChartTooltipSafeInset.roundToPx() }
    // Keyed on touch so the popup is repositioned on every drag move.
    val positionProvider = remember(fingerGap, safeInset, touch) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                val touchX = anchorBounds.left + touch.x.roundToInt()
                val touchY = anchorBounds.top + touch.y.roundToInt()
                val preferredX = touchX - popupContentSize.width / 2
                // Places the popup centred above the finger, fingerGap higher, so the finger does
                // not cover it.
                val preferredY = touchY - fingerGap - popupContentSize.height
                // coerceAtLeast keeps the range valid when the popup is wider than the window
                // minus insets, since coerceIn would otherwise throw.
                val maxX = (windowSize.width - popupContentSize.width - safeInset).coerceAtLeast(safeInset)
                val maxY = (windowSize.height - popupContentSize.height - safeInset).coerceAtLeast(safeInset)
                return IntOffset(
                    x = preferredX.coerceIn(safeInset, maxX),
                    y = preferredY.coerceIn(safeInset, maxY),
                )
            }
        }
    }
    // The popup is closed only by leaving composition when the selection clears.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = null,
        properties = PopupProperties(focusable = false, dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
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
