package com.calbevex.iplan.feature.habit

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.LocalFocusTimer
import com.calbevex.iplan.feature.ScreenActions
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Habit jobs through the real LocalDataStore and native core. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class HabitJobsTest {
    @get:Rule val compose = createComposeRule()
    private val viewModels = ViewModelStore()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory.getInstance(application))[LocalDataStore::class.java]
    private val actions = ScreenActions({}, {}, {}, { _, _, _ -> }, {}, {}, { _, _ -> }, { _, _, _ -> }, { "" }, {}, {}, { _, _ -> }, {}, {}, { _, _ -> }, {})

    @After fun clear() = viewModels.clear()

    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "timed out: $what; error=${store.error}" }
            Thread.sleep(10)
        }
    }

    private fun createHabit(title: String) {
        await("open") { store.snapshot.spaceId.isNotEmpty() && !store.loading }
        store.writeTracked("create") {
            it.createHabitWithDraftGoals(
                mapOf("title" to JsonPrimitive(title), "is_enable_check_in_function" to JsonPrimitive(true), "is_enable_focus_function" to JsonPrimitive(true)),
                emptyList(),
            )
        }
        await("create") { "create" in store.operationResults }
        assertNull(store.error)
    }

    @Test
    fun startsAndStopsTheFocusTimer() {
        createHabit("阅读")
        compose.setContent {
            CompositionLocalProvider(LocalDataStoreOwner provides store, LocalAppPreferences provides AppPreferences(application)) {
                LocalCoreSnapshot.Provide(store.snapshots.collectAsState()) { LocalFocusTimer(null, actions) }
            }
        }
        compose.onNodeWithText("开始计时").performClick()
        compose.waitForIdle()
        assertEquals(store.snapshot.get(CoreKind.Habit).single().id, store.runningHabit?.habitId)
        Thread.sleep(1100)
        compose.onNodeWithText("结束计时").performClick()
        await("stop") { store.runningHabit == null && !store.busy && store.snapshot.get(CoreKind.FocusRecord).isNotEmpty() }
        assertEquals(store.snapshot.get(CoreKind.Habit).single().id, store.snapshot.get(CoreKind.FocusRecord).single().text("habit_id"))
    }
}
