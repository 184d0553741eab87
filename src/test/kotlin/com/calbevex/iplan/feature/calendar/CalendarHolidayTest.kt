/*
 * Starts the holiday server from stubs/holidays on a free port before each test and points the app
 * at it by writing holiday-server.txt into the files directory. The default time zone is set to
 * Asia/Shanghai for the test and restored afterwards. One test waits for calendarHolidays to load
 * a year's map keyed by epoch day and checks the national-day entry. The other checks that the
 * settings switch turns on the holiday background preference.
 */
package com.calbevex.iplan.feature.calendar

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.LocalAppPreferences
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Holidays read from the stand-in stubs/holidays/HolidayServer.java, started here, and their settings page. */
@RunWith(AndroidJUnit4::class)
class CalendarHolidayTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val preferences = AppPreferences(application)
    /**
     * Read when the test object is built, before startServer changes it, so stop can restore it.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var server: Process

    @Before
    fun startServer() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        val source = listOf("../stubs/holidays/HolidayServer.java", "stubs/holidays/HolidayServer.java").map(::File).first { it.exists() }
        // The temp file exists from the start, so the log can be read before the server has
        // written anything.
        val log = Files.createTempFile("holidays", ".txt").toFile()
        server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, source.path, "0")
            .redirectErrorStream(true).redirectOutput(log).start()
        val deadline = System.currentTimeMillis() + 60_000
        var url: String? = null
        while (url == null) {
            check(System.currentTimeMillis() < deadline) { "holiday server did not start: ${log.readText()}" }
            // Read before sleeping; the rest of the line after the marker is the URL.
            url = log.readLines().firstOrNull { it.startsWith("listening on ") }?.removePrefix("listening on ")
            Thread.sleep(50)
        }
        File(application.filesDir, "holiday-server.txt").writeText(url)
    }

    @After
    fun stop() {
        server.destroy()
        TimeZone.setDefault(zone)
    }

    @Test
    fun servedHolidaysMarkNationalDayAsRestDay() {
        val year = LocalDate.now().year
        var holidays = emptyMap<Long, CalendarHoliday>()
        // The returned map is copied out on each composition, and waiting for it to become
        // non-empty waits for the served data.
        rule.setContent { holidays = calendarHolidays(CalendarOptions(), year) }
        rule.waitUntil(20_000) { holidays.isNotEmpty() }
        // getValue throws if the map has no entry for that day.
        val nationalDay = holidays.getValue(LocalDate.of(year, 10, 1).toEpochDay())
        assertTrue(nationalDay.off)
        assertEquals("休", nationalDay.title)
        assertTrue(nationalDay.name.contains("国庆"))
    }

    @Test
    fun holidaySettingsTurnOnTheBackground() {
        rule.setContent {
            CompositionLocalProvider(LocalAppPreferences provides preferences) { CalendarHolidaySettings(preferences) {} }
        }
        rule.onNodeWithText("背景板").performClick()
        rule.waitUntil(5_000) { preferences.calendar.holidayBackground }
    }
}
