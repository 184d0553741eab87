package com.calbevex.iplan.feature.calendar

// Access-ordered LRU cache that keeps at most 72 week layouts.
internal class WorkerLayoutCache : LinkedHashMap<PlanCalendarView.CacheKey, CalendarWeekLayout>(
    CalendarMetrics.MaxCachedWeeks,
    0.75f,
    true,
) {
    /**
     * Access order makes this drop the least recently read layout once a 73rd arrives.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PlanCalendarView.CacheKey, CalendarWeekLayout>?): Boolean =
        size > CalendarMetrics.MaxCachedWeeks
}
