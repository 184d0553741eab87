package com.calbevex.iplan.feature.calendar

import androidx.compose.ui.graphics.Color

internal object CalendarHolidayDisplay {
    const val WorkColor = 0x00929384
    const val RestColor = 0x00FF3B30
    const val FontSize = 9f
    const val Diameter = 16f
    const val Inset = 2f

    /**
     * OR with 0xFF000000 forces full opacity, e.g. 0x00FF3B30 becomes 0xFFFF3B30.
     */
    fun rgb(holiday: CalendarHoliday, options: CalendarOptions): Int =
        (if (holiday.off) options.restColor else options.workColor) or 0xFF000000.toInt()

    /**
     * holidayAlpha is a percent clamped to 0..100, then scaled by alpha, e.g. 50 with 0.5 gives
     * 0.25.
     */
    fun background(holiday: CalendarHoliday, options: CalendarOptions, alpha: Float = 1f): Color =
        Color(rgb(holiday, options)).copy(alpha = options.holidayAlpha.coerceIn(0, 100) / 100f * alpha)
}
