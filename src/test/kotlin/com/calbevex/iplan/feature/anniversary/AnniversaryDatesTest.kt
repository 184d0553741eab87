/*
 * Checks the anniversary date texts in the Shanghai zone by rendering them as Text and matching
 * exact strings. anniversaryDayStatus supplies day and workday countdowns and elapsed days, and
 * nextAnniversaryText supplies the next yearly anniversary.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.Instant
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnniversaryDatesTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun dayStatusCountsDaysAndWorkdaysInTheAnniversaryZone() {
        val zone = ZoneId.of("Asia/Shanghai")
        val now = Instant.parse("2026-12-16T10:00:00Z") // a Wednesday in Shanghai
        // The target is ten days after a Wednesday. The expected 7 workdays are the weekdays among
        // the ten days after today, Thursday through the following week's Saturday.
        val date = now.atZone(zone).plusDays(10)
        compose.setContent {
            Text(anniversaryDayStatus(date, weekdays = false, now = now))
            Text(anniversaryDayStatus(date, weekdays = true, now = now))
            // Thirteen days before the target is three days ago, which is shown as elapsed.
            Text(anniversaryDayStatus(date.minusDays(13), weekdays = false, now = now))
        }
        compose.onNodeWithText("还有 10 天").assertExists()
        compose.onNodeWithText("还有 7 个工作日").assertExists()
        compose.onNodeWithText("已经 3 天").assertExists()
    }

    @Test
    fun nextYearlyAnniversaryMovesLeapDayAndSkipsAPassedOne() {
        val zone = ZoneId.of("Asia/Shanghai")
        val leapDay = java.time.LocalDateTime.parse("2024-02-29T12:00").atZone(zone)
        compose.setContent {
            // In a year without a leap day, the 3rd anniversary moves to the end of February, 8
            // days ahead. Once it has passed, the 4th falls on a real leap day 365 days on.
            Text(nextAnniversaryText(leapDay, yearly = true, now = Instant.parse("2027-02-20T04:00:00Z")).orEmpty())
            Text(nextAnniversaryText(leapDay, yearly = true, now = Instant.parse("2027-03-01T04:00:00Z")).orEmpty())
            Text("one-off: " + nextAnniversaryText(leapDay, yearly = false, now = Instant.parse("2027-03-01T04:00:00Z")))
        }
        compose.onNodeWithText("距 3 周年还有 8 天").assertExists()
        compose.onNodeWithText("距 4 周年还有 365 天").assertExists()
        compose.onNodeWithText("one-off: null").assertExists()
    }
}
