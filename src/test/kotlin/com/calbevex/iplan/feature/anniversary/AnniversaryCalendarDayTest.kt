/*
 * Checks CalendarAnniversaryDayScreen against a real LocalDataStore. Three anniversaries are
 * written through the store, then the page is shown for a day five days ahead. Only the two on
 * that day should be listed, each counting down 5 days: a yearly one on its 4th anniversary and a
 * one-off. Tapping a row must reach openEntity with the detail page and that row's id.
 */
package com.calbevex.iplan.feature.anniversary

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.await
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.calendar.CalendarAnniversaryDayScreen
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The calendar's anniversary-day page over the real store: a yearly and a one-off anniversary on one day. */
@RunWith(AndroidJUnit4::class)
class AnniversaryCalendarDayTest {
    @get:Rule val compose = createComposeRule()
    private val viewModels = ViewModelStore()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    // A factory of this test's own application: AndroidViewModelFactory.getInstance keeps the first test's one
    // (and so its filesDir) for the whole JVM.
    private val store = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(application))[LocalDataStore::class.java]

    @After
    fun clear() = viewModels.clear()

    private fun await(done: () -> Boolean) = store.await("the store", done = done)

    @Test
    fun listsTheYearlyAndTheOneOffAnniversaryOfADay() {
        await { store.snapshot.spaceId.isNotEmpty() && !store.loading }
        val zone = ZoneId.systemDefault()
        val day = LocalDate.now(zone).plusDays(5)
        // Each entry is (title to date) to recurrence. The yearly one began 4 years before the day
        // and one one-off is on the day. The third, a one-off on the next day, must not be listed.
        listOf("相识" to day.minusYears(4) to "yearly", "旅行" to day to "none", "别的日子" to day.plusDays(1) to "none").forEach { (titleDate, recurrence) ->
            val fields = mapOf("title" to JsonPrimitive(titleDate.first), "recurrence" to JsonPrimitive(recurrence), "time_zone_identifier" to JsonPrimitive(zone.id),
                "occurred_at" to JsonPrimitive(titleDate.second.atTime(LocalTime.NOON).atZone(zone).toEpochSecond()))
            // occurred_at is noon of the date in the system zone, in epoch seconds, which keeps
            // the instant on that calendar day in the zone.
            store.write { it.saveAnniversaryFields(CoreKind.Anniversary, null, fields) }
            // Each write is finished before the next one starts.
            await { !store.busy }
        }
        var opened: Pair<PageId, String?>? = null
        // These are positional arguments; only the twelfth lambda does anything, storing the page
        // and id it receives.
        val actions = ScreenActions({}, {}, {}, { _, _, _ -> }, {}, {}, { _, _ -> }, { _, _, _ -> }, { "" }, {}, {}, { page, id -> opened = page to id }, {}, {}, { _, _ -> }, {})
        compose.setContent {
            // The page reads data through LocalCoreSnapshot, which is fed from the store's
            // snapshots flow, so store writes recompose it.
            val snapshot = store.snapshots.collectAsState()
            CompositionLocalProvider(LocalDataStoreOwner provides store, LocalAppPreferences provides AppPreferences(application)) {
                LocalCoreSnapshot.Provide(snapshot) { CalendarAnniversaryDayScreen(day.toString(), actions) }
            }
        }
        // Exactly two rows must show the 5-day countdown: the yearly one and the one-off on the
        // day.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("还有 5 天").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("4 周年", substring = true).assertExists()
        compose.onNodeWithText("别的日子").assertDoesNotExist()
        compose.onNodeWithText("相识").performClick()
        assertEquals(PageId.AnniversaryDetail to store.snapshot.get(CoreKind.Anniversary).single { it.title == "相识" }.id, opened)
    }
}
