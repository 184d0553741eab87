/*
 * Holds one anniversary for calendar display; occurrence is recomputed from occurred and
 * occurrenceYear on each read.
 */
package com.calbevex.iplan.feature.calendar

import com.calbevex.iplan.feature.anniversary.anniversaryInYear
import java.time.ZonedDateTime

internal data class CalendarAnniversary(
    val id: String,
    val title: String,
    val occurred: ZonedDateTime,
    val yearly: Boolean,
    val occurrenceYear: Int = occurred.year,
    val color: Int = 0xFF929384.toInt(),
) {
    /**
     * Copying with another occurrenceYear moves this value without touching occurred.
     */
    val occurrence: ZonedDateTime get() = occurred.anniversaryInYear(occurrenceYear)
}
