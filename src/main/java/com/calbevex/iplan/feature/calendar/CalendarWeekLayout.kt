package com.calbevex.iplan.feature.calendar

import android.graphics.RectF

/**
 * Data class equality covers all four fields, including the mutable RectF.
 */
internal data class CalendarWeekLayout(
    val week: Long,
    val items: List<CalendarDrawItem>,
    val days: List<CalendarDayLabel>,
    val createPreviewFrame: RectF?
)
