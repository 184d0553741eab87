package com.calbevex.iplan.ui.components.date

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object DateSelectionMetrics {
    val Inset = 16.dp
    val VerticalInset = 12.dp
    val PanelRadius = 24.dp
    val CardRadius = 12.dp
    /**
     * Durations are in milliseconds; exit is shorter than enter.
     */
    const val EnterMillis = 280
    const val ExitMillis = 200
    /**
     * 0.05 seconds is 50 milliseconds, unlike the millisecond values above.
     */
    const val MaximumFrameSeconds = 0.05f

    val ToolbarHeight = 44.dp
    val TitleSize = 17.sp
    val TabHeight = 38.dp
    val TabInset = 4.dp
    val TabSpacing = 16.dp
    val HintSpacing = 4.dp
    val HintHeight = 20.dp
    val HintSize = 12.sp
    val MonthSpacing = 16.dp
    val MonthHeight = 30.dp
    val MonthSize = 14.sp
    val WeekdayHeight = 28.dp
    val WeekdaySize = 12.sp
    val RowHeight = 40.dp
    /**
     * With RowHeight, five rows span 200dp.
     */
    const val VisibleRows = 5
    val DaySize = 14.sp
    val SelectionInset = 2.dp
    const val DisabledAlpha = 0.25f
    val ClearHeight = 48.dp
    val ClearOffset = 10.dp
    val EdgeZone = 40.dp
    val EdgeSpeed = 120.dp
}
