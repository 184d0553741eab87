/*
 * Three wheel roles that each move a CalendarRange of epoch days by a day delta and label it; the
 * end is exclusive, so End shows end - 1.
 */
package com.calbevex.iplan.feature.calendar

import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal enum class PlanDateWheelRole(val title: String) {
    Start("开始日期"),
    Shift("平移"),
    End("结束日期");

    fun adjust(range: CalendarRange, days: Int): CalendarRange =
        when (this) {
            // Start is capped at end - 1 so at least one day stays: start 10, end 12, +5 gives
            // start 11.
            Start -> CalendarRange(
                (range.start + days).coerceAtMost(range.end - 1),
                range.end,
            )

            Shift -> CalendarRange(
                range.start + days,
                range.end + days,
            )

            End -> CalendarRange(
                range.start,
                (range.end + days).coerceAtLeast(range.start + 1),
            )
        }

    fun subtitle(range: CalendarRange, formatter: DateTimeFormatter): String =
        when (this) {
            Start -> LocalDate.ofEpochDay(range.start).format(formatter)
            Shift -> "${range.end - range.start} 天"
            End -> LocalDate.ofEpochDay(range.end - 1).format(formatter)
        }
}
