/*
 * Holds one calendar data set and builds its lookups once, when the snapshot is constructed. Plans
 * and tasks get interval indexes, plans also get a map by id, and holidays go into a sparse array
 * keyed by epoch day. Anniversaries are split into one-off ones, keyed by local epoch day, and
 * yearly ones, grouped by month. occurrences merges both kinds for a half-open day window.
 */
package com.calbevex.iplan.feature.calendar

import android.util.LongSparseArray
import com.calbevex.iplan.feature.anniversary.anniversaryInYear
import java.time.LocalDate
import java.time.ZoneId

internal class CalendarSnapshot(
    val plans: List<CalendarSpan>,
    val tasks: List<CalendarSpan>,
    val notes: Map<Long, List<CalendarNote>>,
    val anniversaries: List<CalendarAnniversary>,
    val options: CalendarOptions,
    val holidays: Map<Long, CalendarHoliday> = emptyMap(),
) {
    val planIndex = CalendarIntervalIndex(plans)
    val taskIndex = CalendarIntervalIndex(tasks)
    // 按 id 索引计划区间。
    val plansById: Map<String, CalendarSpan> = plans.associateBy { it.id }
    /**
     * Keyed by the month of first occurrence, so occurrences visits only the months near the
     * window.
     */
    private val yearlyByMonth = anniversaries.filter(CalendarAnniversary::yearly)
        .groupBy { it.occurred.monthValue }
    /**
     * Converted with the system zone at construction, so a later zone change does not reach this
     * map.
     */
    private val singleByDay = anniversaries.filterNot(CalendarAnniversary::yearly)
        .groupBy { it.occurred.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toEpochDay() }
    /** 节假日按 epochDay 索引;LongSparseArray 免装箱。 */
    private val holidayIndex = LongSparseArray<CalendarHoliday>().apply {
        holidays.forEach { (day, holiday) -> put(day, holiday) }
    }

    fun holiday(day: Long): CalendarHoliday? = holidayIndex.get(day)

    fun occurrences(start: Long, end: Long): Map<Long, List<CalendarAnniversary>> {
        if (!options.anniversaries) return emptyMap()
        val zone = ZoneId.systemDefault()
        val startDate = LocalDate.ofEpochDay(start)
        // The end is exclusive, so the last included day is end - 1.
        val endDate = LocalDate.ofEpochDay(end - 1)
        val result = mutableMapOf<Long, MutableList<CalendarAnniversary>>()
        (start until end).forEach { day -> singleByDay[day]?.let { result.getOrPut(day) { mutableListOf() } += it } }
        // Padding two days on each side pulls in the neighbouring months, so a window starting on
        // 1 March also scans February.
        val months = (start - 2..end + 2).map { LocalDate.ofEpochDay(it).monthValue }.toSet()
        // Years run from one before the window to one after it, but never before the item's own
        // year; dates outside [start, end) are dropped.
        months.forEach { month ->
            yearlyByMonth[month].orEmpty().forEach { item ->
                (maxOf(startDate.year - 1, item.occurred.year)..endDate.year + 1).forEach { year ->
                    val day = item.occurred.anniversaryInYear(year).withZoneSameInstant(zone)
                        .toLocalDate().toEpochDay()
                    if (day in start until end) result.getOrPut(day) { mutableListOf() } += item.copy(occurrenceYear = year)
                }
            }
        }
        // Each day's list is ordered by instant, with the title breaking ties.
        return result.mapValues { (_, value) ->
            value.sortedWith(compareBy({ it.occurrence.toInstant() }, CalendarAnniversary::title))
        }
    }
}
