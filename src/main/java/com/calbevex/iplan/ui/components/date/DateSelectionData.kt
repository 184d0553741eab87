/*
 * Mutable date-picker settings that test and clamp dates against optional closed bounds and build
 * a normalized DateSelection.
 */
package com.calbevex.iplan.ui.components.date

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * 日期选择的配置。
 *
 * 可选范围是闭区间。
 */
class DateSelectionData {
    var mode: DateSelectionMode = DateSelectionMode.SingleDate
    var startDate: LocalDate? = null
    var endDate: LocalDate? = null
    var minimumDate: LocalDate? = null
    var maximumDate: LocalDate? = null
    var firstDayOfWeek: DayOfWeek? = null
    var title: String = "选择日期"
    var showsToolbar: Boolean = true
    var showsClearButton: Boolean = true
    var clearButtonTitle: String = "清除日期"

    internal fun contains(date: LocalDate): Boolean {
        return (minimumDate == null || date >= minimumDate!!) && (maximumDate == null || date <= maximumDate!!)
    }

    /**
     * A date before minimumDate becomes minimumDate and one after maximumDate becomes maximumDate;
     * dates inside the bounds pass unchanged.
     */
    internal fun clamped(date: LocalDate): LocalDate {
        val lower = minimumDate?.takeIf { date < it } ?: date
        return maximumDate?.takeIf { lower > it } ?: lower
    }

    internal fun normalized(): DateSelection {
        require(minimumDate == null || maximumDate == null || minimumDate!! <= maximumDate!!) {
            "日期下限不能晚于上限"
        }
        // In range mode a missing start falls back to endDate, so a lone end date still yields a
        // start.
        val start = (startDate ?: endDate.takeIf { mode == DateSelectionMode.DateRange })?.let(::clamped)
        val end = endDate.takeIf { mode == DateSelectionMode.DateRange }?.let(::clamped)
        return when {
            // Reversed ends are swapped; equal ends or a single date collapse to a start-only
            // selection.
            start != null && end != null && start != end -> DateSelection(minOf(start, end), maxOf(start, end))
            else -> DateSelection(startDate = start)
        }
    }
}
