package com.calbevex.iplan

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.LocalDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The app from MainActivity: the home page (week tasks over the default planner), then one screen
 * of each area reached through the app's own navigation — the bottom tabs, the drawer and taps.
 */
// A phone-sized screen, so the drawer's groups all fit without scrolling.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    // The activity's view models come from AndroidViewModelFactory.getInstance, which keeps the first Application it
    // was given for the whole JVM; one Application per test here, so it starts fresh (and so this test's filesDir).
    @get:Rule(order = 0) val freshFactory = object : org.junit.rules.ExternalResource() {
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun label(text: String, substring: Boolean = false) = hasText(text, substring) or hasContentDescription(text, substring)

    /** Indexes of the nodes matching [matcher] that lie inside the window (the closed drawer lies left of it). */
    private fun onScreen(matcher: SemanticsMatcher): List<Int> {
        val width = compose.activity.window.decorView.width
        return compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().withIndex()
            .filter { (_, node) -> node.boundsInWindow.let { it.left >= 0 && it.right <= width && it.width > 0 } }
            .map { it.index }
    }

    private fun await(text: String, substring: Boolean = false) = try {
        compose.waitUntil(20_000) { onScreen(label(text, substring)).isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    /** Taps the last node on screen showing [text] (a dialog's button comes after its title). */
    private fun tap(text: String) {
        await(text)
        compose.onAllNodes(label(text), useUnmergedTree = true)[onScreen(label(text)).last()].performClick()
        compose.waitForIdle()
    }

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Opens the drawer from the home page's top bar, taps [item] and waits for [shows] (a text, or [shown]). */
    private fun viaDrawer(item: String, shows: String, shown: () -> Boolean = { onScreen(label(shows, true)).isNotEmpty() }) {
        tap("打开功能侧栏")
        tap(item)
        compose.waitUntil(20_000, shown)
        back()
        await("打开功能侧栏")
    }

    @Test
    fun reachesEachAreaFromTheStart() {
        val res = compose.activity.resources
        // Week tasks; the start-up video tutorial closes first when one is shown.
        await("本周")
        if (onScreen(label(res.getString(R.string.video_guide_close))).isNotEmpty()) tap(res.getString(R.string.video_guide_close))
        // The planner panel (top-bar "计划本") holds the default planner.
        tap("计划本")
        await(res.getString(R.string.default_planner_name))
        back()
        tap("日历")
        await("显示设置")
        tap("周视图")
        await("本周")
        viaDrawer("习惯", res.getString(R.string.habit_empty_message))
        viaDrawer("笔记", res.getString(R.string.note_list_empty_message))
        viaDrawer("纪念日", res.getString(R.string.anniversary_all_categories))
        viaDrawer("未登录", "我的账号")
        viaDrawer("设置", "每周起始日")
        // The guide is a WebView over the bundled HTML.
        viaDrawer("使用指南", "") {
            fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
            find(compose.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }?.contains("UserGuideHTML") == true
        }
    }

    @Test
    fun deletesAPlannerFromItsMenu() {
        val res = compose.activity.resources
        val name = res.getString(R.string.default_planner_name)
        await("本周")
        if (onScreen(label(res.getString(R.string.video_guide_close))).isNotEmpty()) tap(res.getString(R.string.video_guide_close))
        tap("计划本")
        await(name, substring = true)
        compose.onAllNodes(label(name, substring = true), useUnmergedTree = true)[onScreen(label(name, substring = true)).first()]
            .performTouchInput { longClick() }
        tap("删除")
        tap("确认删除") // the button, not the dialog's title
        val store = ViewModelProvider(compose.activity)[LocalDataStore::class.java]
        // The write finishes on the main looper, which only idling runs.
        compose.waitUntil(20_000) { compose.waitForIdle(); !store.busy }
        assertNull(store.error)
        assertEquals(emptyList<Any>(), store.snapshot.plannerSummaries)
    }
}
