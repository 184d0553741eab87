package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
/**
 * Percent is taken of the shorter side, so a 26.dp-high action gets a 13.dp corner radius and
 * fully round ends.
 */
private val MetricActionShape = RoundedCornerShape(percent = 50)
/**
 * Translucent black rather than a fixed grey, so fill and border darken whatever surface lies
 * beneath: 4% for the fill, 10% for the border.
 */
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
 * A unitless Float, unlike the dp and sp sizes around it.
 */
private const val ChevronWidthRatio = 0.095f
private val ChartTooltipHorizontalInset = 8.dp
private val ChartTooltipVerticalInset = 4.dp
private val ChartTooltipFingerGap = 42.dp
private val ChartTooltipSafeInset = 8.dp
private val ChartTooltipMaxWidth = 240.dp
private val ChartTooltipSize = 12.sp
