/*
 * Forwards all its arguments unchanged to buildCalendarSnapshot, giving rendering its own entry
 * point.
 */
package com.calbevex.iplan.feature.calendar

import com.calbevex.iplan.data.CoreSnapshot

internal fun buildRenderedSnapshot(
    source: CoreSnapshot,
    projectIds: Set<String>,
    options: CalendarOptions,
    holidays: Map<Long, CalendarHoliday>
): CalendarSnapshot =
    buildCalendarSnapshot(source, projectIds, options, holidays)
