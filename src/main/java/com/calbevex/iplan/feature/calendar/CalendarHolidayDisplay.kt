/*
 * Turns a holiday and the options into colors, and loads holiday maps for a year range from the
 * shared repository. calendarHolidays follows the system time zone through a broadcast receiver
 * and restarts its load when the zone changes. It loads only while the bubble or background option
 * is on; otherwise it returns an empty map.
 */
package com.calbevex.iplan.feature.calendar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.time.ZoneId

internal object CalendarHolidayDisplay {
    /**
     * These defaults carry no alpha byte; rgb adds it.
     */
    const val WorkColor = 0x00929384
    const val RestColor = 0x00FF3B30
    const val FontSize = 9f
    const val Diameter = 16f
    const val Inset = 2f

    /**
     * Forces full alpha on the chosen color, so 0x00FF3B30 becomes 0xFFFF3B30.
     */
    fun rgb(holiday: CalendarHoliday, options: CalendarOptions): Int =
        (if (holiday.off) options.restColor else options.workColor) or 0xFF000000.toInt()

    /**
     * holidayAlpha is a percentage clamped to 0..100 and scaled by alpha; for example, 50 and 0.5
     * give 0.25.
     */
    fun background(holiday: CalendarHoliday, options: CalendarOptions, alpha: Float = 1f): Color =
        Color(rgb(holiday, options)).copy(alpha = options.holidayAlpha.coerceIn(0, 100) / 100f * alpha)
}

@Composable
fun calendarHolidays(
    options: CalendarOptions,
    firstYear: Int,
    lastYear: Int = firstYear
): Map<Long, CalendarHoliday> {
    val context = LocalContext.current.applicationContext
    val repository = remember(context) { CalendarHolidayRepository.shared(context) }
    // This state is rewritten by the receiver, and it keys the reload below.
    var zoneId by remember { mutableStateOf(ZoneId.systemDefault().id) }
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                zoneId = ZoneId.systemDefault().id
            }
        }
        // Uses the application context, so the receiver does not depend on any activity's
        // lifetime.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(Intent.ACTION_TIMEZONE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Unregisters when the composable leaves or the context changes, so receivers do not pile
        // up.
        onDispose { context.unregisterReceiver(receiver) }
    }
    // Either holiday display option is enough to need the data.
    val shouldLoad = options.holidayBubble || options.holidayBackground
    // Keyed by time zone so the holidays are reloaded when the zone changes.
    return key(zoneId) {
        produceState(
            initialValue = emptyMap<Long, CalendarHoliday>(),
            repository,
            firstYear,
            lastYear,
            shouldLoad
        ) {
            value = if (!shouldLoad) {
                emptyMap()
            } else {
                // Loads one year past lastYear; for example, 2024..2024 requests {2024, 2025}.
                repository.load((firstYear..lastYear + 1).toSet())
            }
        }
    }.value.let { holidays -> if (shouldLoad) holidays else emptyMap() }
}
