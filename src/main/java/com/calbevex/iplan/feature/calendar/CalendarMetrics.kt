/*
 * Collects fixed sizes, limits, packed colors, alphas and opacities for laying out, drawing and
 * scrolling the calendar in one constant object.
 */
package com.calbevex.iplan.feature.calendar

object CalendarMetrics {
    const val BufferWeeks = 2
    const val MaxCachedWeeks = 72
    const val MaxNoteLanes = 2
    const val MaximumFling = 1_000_000
    const val ScrollUnits = 100
    const val WeekdayHeight = 20f
    const val DayHeader = 26f
    const val StarSize = 22f
    const val HandleRadius = 5f
    const val HandleHit = 44f
    const val TitleInset = 3f
    const val TaskGap = 2f
    const val BarInset = 1.5f
    const val BarHeight = 22f
    const val BarRadius = 2f
    const val OverflowHeight = 22f
    const val OverflowSize = 9f
    const val NoteSize = 9f
    const val NoteGap = 4f
    const val NoteTextInsetX = 5f
    const val NoteTextInsetY = 4f
    const val NoteStackOffset = 2f
    /**
     * Colors are packed ARGB ints. A literal such as 0xFFE7E3D7 has its top byte set and is above
     * Int.MAX_VALUE, so Kotlin types it as Long, and toInt() keeps the same bits as a negative
     * Int.
     */
    const val NoteStackColor = 0xFFE7E3D7.toInt()
    const val AnniversaryHeight = 38f
    const val AnniversaryGap = 3f
    const val TodayInset = 2f
    const val DaySize = 12f
    const val BarSize = 11f
    const val WeekdayTop = 8f
    const val TooltipInset = 8f
    const val TooltipHeight = 26f
    const val TooltipGap = 40f
    const val TooltipRadius = 6f
    const val AutoScrollEdge = 44f
    const val AutoScrollMillis = 350L
    const val HighlightStroke = 2f
    const val HighlightInset = 1f
    const val HighlightRadius = 4f
    const val HatchStroke = 6f
    const val HatchSpacing = 8f
    const val RestColor = 0xFFE78767.toInt()
    const val NoteRatio = 0.6f
    const val PreviewColor = 0xFF73B86D.toInt()
    const val WorkColor = 0xFF72A5F3.toInt()
    /**
     * Holds the same value as WorkColor.
     */
    const val TodayBlue = 0xFF72A5F3.toInt()
    const val TextMain = 0xFF323328.toInt()
    const val TextUnselected = 0xFFB1B2A6.toInt()
    const val TextSub = 0xFF929384.toInt()
    /**
     * Fits in an Int without conversion because its top byte is 0x1A, which gives black with a low
     * alpha.
     */
    const val Grid = 0x1A000000
    const val HatchAlpha = 38
    const val HolidayAlpha = 76
    /**
     * These opacities are written as fractions, while HatchAlpha and HolidayAlpha above are whole
     * numbers.
     */
    const val BarOpacity = 0.3f
    const val ProgressOpacity = 0.4f
    const val FinishedOpacity = 0.15f
    const val Hairline = 0.5f
    const val CreatePreviewOpacity = 0.6f
}
