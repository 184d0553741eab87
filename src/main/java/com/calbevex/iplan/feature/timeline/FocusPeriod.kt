/*
 * Period units with display labels: start snaps a date back to the period's first day, and offset
 * moves it by whole periods.
 */
package com.calbevex.iplan.feature.timeline

import java.time.LocalDate

enum class FocusPeriod(val label: String) {
    Day("日"),
    Week("周"),
    Month("月"),
    Year("年"),
    ;

    fun start(date: LocalDate, firstWeekday: Int): LocalDate = when (this) {
        Day -> date
        // Uses ISO day numbers with 1 as Monday; for example, Wednesday (3) with firstWeekday 1
        // goes back 2 days.
        Week -> date.minusDays(((date.dayOfWeek.value - firstWeekday + 7) % 7).toLong())
        Month -> date.withDayOfMonth(1)
        Year -> date.withDayOfYear(1)
    }

    fun offset(date: LocalDate, amount: Long): LocalDate = when (this) {
        Day -> date.plusDays(amount)
        Week -> date.plusWeeks(amount)
        Month -> date.plusMonths(amount)
        Year -> date.plusYears(amount)
    }
}
