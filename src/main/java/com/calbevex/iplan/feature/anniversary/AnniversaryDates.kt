/*
 * Turns a stored entity's timestamp and zone name into a ZonedDateTime and builds the Compose
 * status text for it. anniversaryDayStatus and nextAnniversaryText both take the current instant
 * from rememberAnniversaryNow, so their day counts refresh as time passes. nextAnniversaryText
 * uses anniversaryInYear to shift the date into later years.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R
import com.calbevex.iplan.data.LocalEntity
import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import kotlin.math.floor
import kotlinx.coroutines.delay

internal val LocalEntity.anniversaryDate: ZonedDateTime
    get() {
        // A zone identifier that ZoneId rejects with a DateTimeException falls back to UTC instead
        // of failing the read.
        val zoneId = try {
            ZoneId.of(text("time_zone_identifier"))
        } catch (_: DateTimeException) {
            ZoneId.of("UTC")
        }
        // occurred_at holds seconds that may be fractional, and floor drops the fraction, so 12.9
        // becomes 12 and -0.5 becomes -1; a missing value throws IllegalArgumentException.
        return Instant.ofEpochSecond(floor(requireNotNull(number("occurred_at"))).toLong())
            .atZone(zoneId)
    }

internal fun ZonedDateTime.anniversaryInYear(year: Int): ZonedDateTime =
    if (year == this.year) {
        this
    } else {
        // Keeps the wall-clock date and time in the same zone; withYear moves February 29 to
        // February 28 in non-leap years.
        toLocalDateTime().withYear(year).atZone(zone)
    }

@Composable
internal fun rememberAnniversaryNow(): Instant = produceState(Instant.now()) {
    while (true) {
        // At 12,000 ms past a boundary the loop sleeps 18,000 ms; produceState cancels the loop
        // when the caller leaves composition.
        value = Instant.now()
        // Wake up again at the next 30-second boundary.
        delay(30_000L - Math.floorMod(value.toEpochMilli(), 30_000L))
    }
}.value

@Composable
internal fun anniversaryDateText(date: ZonedDateTime, exact: Boolean): String =
    date.format(
        (if (exact) {
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
        } else {
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        }).withLocale(LocalConfiguration.current.locales[0]),
    )

@Composable
internal fun anniversaryDayStatus(
    date: ZonedDateTime,
    weekdays: Boolean,
    now: Instant,
): String {
    // Both dates are compared as calendar days in the anniversary's zone, so the time of day never
    // changes the count.
    val today = now.atZone(date.zone).toLocalDate()
    val days = ChronoUnit.DAYS.between(today, date.toLocalDate())
    return when {
        days == 0L -> stringResource(R.string.anniversary_today)
        days < 0L -> pluralStringResource(R.plurals.anniversary_elapsed_days_format, (-days).toInt(), -days)
        weekdays -> {
            // Whole weeks give five workdays each; the remaining days are checked one by one.
            val workdays = (1..days % 7).count { today.plusDays(it).dayOfWeek <= DayOfWeek.FRIDAY } +
                days / 7 * 5
            // With 10 days left, 10 / 7 * 5 gives 5, and the 3 leftover days from tomorrow on
            // count when they fall Monday through Friday, which come first in DayOfWeek order.
            pluralStringResource(R.plurals.anniversary_remaining_workdays_format, workdays.toInt(), workdays)
        }
        else -> pluralStringResource(R.plurals.anniversary_remaining_days_format, days.toInt(), days)
    }
}

@Composable
internal fun nextAnniversaryText(original: ZonedDateTime, yearly: Boolean, now: Instant): String? {
    val today = now.atZone(original.zone).toLocalDate()
    // Only yearly anniversaries whose original date is already past get a line; an original date
    // of today or later returns null.
    if (!yearly || original.toLocalDate() >= today) return null
    var year = maxOf(today.year, original.year + 1)
    var next = original.anniversaryInYear(year).toLocalDate()
    // If this year's date has already gone by, the next one is a year later; next.year -
    // original.year is the count shown.
    if (next < today) next = original.anniversaryInYear(++year).toLocalDate()
    val days = ChronoUnit.DAYS.between(today, next)
    return pluralStringResource(
        R.plurals.anniversary_next_year_status_format,
        days.toInt(),
        next.year - original.year,
        days,
    )
}

internal fun anniversaryZoneAtCreation(): ZoneId {
    val systemZone = ZoneId.systemDefault()
    if (systemZone.id in ZoneId.getAvailableZoneIds()) return systemZone
    val offsetSeconds = systemZone.rules.getOffset(Instant.now()).totalSeconds
    // Zero and non-whole-hour offsets have no Etc/GMT zone to map to, so UTC is used.
    if (offsetSeconds == 0 || offsetSeconds % 3600 != 0) return ZoneId.of("UTC")
    return runCatching {
        val offsetHours = -offsetSeconds / 3600
        // Etc/GMT names invert the sign, so an offset of -18000 s gives offsetHours 5 and
        // Etc/GMT+5.
        ZoneId.of("Etc/GMT${if (offsetHours > 0) "+" else ""}$offsetHours")
    }.getOrElse { ZoneId.of("UTC") }
}
