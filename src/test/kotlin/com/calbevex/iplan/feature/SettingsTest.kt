/*
 * Drives the settings, theme, home-page, priority-name, calendar and component-gallery screens
 * under Robolectric. It uses a real LocalDataStore kept in a ViewModelStore, and an AppPreferences
 * built on the test application. Each test calls show, which waits until the store has opened a
 * space and finished loading, then sets the content inside the store, preferences and
 * core-snapshot locals. Page and picker requests go to a ScreenActions whose callbacks append to
 * opened and picked, so assertions read them in call order. Persistence is checked by building a
 * fresh AppPreferences on the same application.
 */
package com.calbevex.iplan.feature

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.HomePage
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PaperColor
import com.calbevex.iplan.app.PickerKind
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Settings, theme, home pages and priority names through the real store and native core (offline guest: no membership). */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SettingsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Holds the LocalDataStore below; clearing it after each test calls the view model's
     * onCleared, so no store outlives its test.
     */
    private val viewModels = ViewModelStore()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * AndroidViewModelFactory hands the application to LocalDataStore, and the provider creates
     * the store once for this ViewModelStore, which means once per test instance.
     */
    private val store = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(application))[LocalDataStore::class.java]
    private val preferences = AppPreferences(application)
    /**
     * Both lists are compared whole, so an extra, missing or reordered request fails the test.
     */
    private val opened = mutableListOf<PageId>()
    private val picked = mutableListOf<PickerKind>()
    /**
     * Only the second callback (page openings) and the fourth (picker requests, recording their
     * kind) record anything; the ninth returns an empty string. Tests that must really navigate
     * replace openPage through copy.
     */
    private val actions = ScreenActions({}, { opened += it }, {}, { kind, _, _ -> picked += kind }, {}, {}, { _, _ -> }, { _, _, _ -> }, { "" }, {}, {}, { _, _ -> }, {}, {}, { _, _ -> }, {})

    @After fun clear() = viewModels.clear()

    private fun show(content: @Composable () -> Unit) {
        // Content set before this condition holds would render screens with no space yet; the
        // label names the awaited condition.
        store.await("the store opening") { store.snapshot.spaceId.isNotEmpty() && !store.loading }
        compose.setContent {
            CompositionLocalProvider(LocalDataStoreOwner provides store, LocalAppPreferences provides preferences) {
                // collectAsState makes the screens recompose whenever the store emits a new
                // snapshot.
                LocalCoreSnapshot.Provide(store.snapshots.collectAsState()) { content() }
            }
        }
    }

    @Test
    fun settingsPageShowsTheAccountAndOpensItsPages() {
        show { SettingsScreen(preferences, actions) }
        // With no account signed in, the account row reads 未登录.
        compose.onNodeWithText("未登录").assertExists()
        compose.onNodeWithText("主题").performClick()
        // 关于 shows the manifest's version name and code.
        compose.onNodeWithText("1.0.0 (2)").performScrollTo().assertExists()
        compose.onNodeWithText("意见反馈").performScrollTo().performClick()
        // 主题 opened Appearance and 意见反馈 opened Feedback, and the list proves they came in that
        // order.
        assertEquals(listOf(PageId.Appearance, PageId.Feedback), opened)
    }

    @Test
    fun themeChangesPaperColourAndDots() {
        show { ThemeScreen(preferences) {} }
        compose.onNodeWithText("淡绿").performClick()
        // The scroll brings 无 into view so the click lands on it.
        compose.onNodeWithText("无").performScrollTo().performClick()
        // Kept in the app's preferences, as a new start reads them.
        val reread = AppPreferences(application)
        assertEquals(PaperColor.Green, reread.paperColor)
        assertFalse(reread.paperDots)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun homePagesNeedProAndShowTheGate() {
        // Captured before showing the screen, so the test can prove the gated action left the
        // layout untouched.
        val before = preferences.homeLayout
        show { HomePageSettings(preferences) {} }
        // Takes the first node exposing custom accessibility actions and runs its 停用 action
        // directly.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))[0]
            .performCustomAccessibilityActionWithLabel("停用")
        compose.onNodeWithText("自定义首页功能页").assertExists()
        assertEquals(before, preferences.homeLayout)
        // A fresh AppPreferences shows nothing was written: the stored enabled pages still equal
        // HomePage.defaults.
        assertEquals(HomePage.defaults, AppPreferences(application).homeLayout.enabled)
    }

    @Test
    fun priorityNamesNeedProAndLeadToMembership() {
        show { PriorityNameSettings(null, actions) }
        compose.onNodeWithText("重要且紧急").performClick()
        // Without Pro, tapping a priority name shows this gate rather than an editor.
        compose.onNodeWithText("用自己的方式定义优先级").assertExists()
        compose.onNodeWithText("解锁 Pro").performClick()
        compose.waitForIdle()
        assertEquals(listOf(PageId.Membership), opened)
    }

    @Test
    fun weekStartAndCompletedDateBasisAreKept() {
        // Snapshot state, so assigning page below recomposes PageScreen onto the next page inside
        // the same content.
        var page by mutableStateOf(PageId.WeekStart)
        show { PageScreen(page, null, actions, preferences, null) {} }
        compose.onNodeWithText("星期日").performClick()
        page = PageId.CompletedDate
        compose.onNodeWithText("计划日期").performClick()
        val reread = AppPreferences(application).calendar
        // Choosing 星期日 stores firstWeekday as 7, so Sunday is numbered 7 here.
        assertEquals(7, reread.firstWeekday)
        assertTrue(reread.completedOnPlan)
    }

    @Test
    fun componentGalleryAsksThePickerAndShowsItsResult() {
        // Setting FLAG_DEBUGGABLE makes the settings page treat the build as debuggable.
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        var result by mutableStateOf<PickerResult?>(null)
        var page by mutableStateOf(PageId.Settings)
        // The final lambda clears result after the screen has consumed it, which the last
        // assertion checks.
        show { PageScreen(page, null, actions.copy(openPage = { page = it }), preferences, result) { result = null } }
        // A debuggable build's settings open the gallery from the group that a long press on 关于 shows.
        compose.onNodeWithText("关于").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText(PageId.Components.title).performScrollTo().performClick()
        // The sample body's list comes first, before the older list below it.
        val list = compose.onAllNodes(hasScrollToNodeAction())[0]
        list.performScrollToNode(hasText("时间选择"))
        compose.onNodeWithText("时间选择").performClick()
        assertEquals(listOf(PickerKind.Time), picked)
        // Setting result recomposes PageScreen with a picker answer of 00:30 for 时间.
        result = PickerResult("时间", "00:30")
        // The first item of the list shows the latest interaction.
        list.performScrollToIndex(0)
        compose.onNodeWithText("时间：00:30").assertExists()
        // The consume callback ran, so result is back to null.
        assertEquals(null, result)
    }

    @Test
    fun componentGalleryKeepsItsTopBarAboveTheContent() {
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        var page by mutableStateOf(PageId.Settings)
        show { PageScreen(page, null, actions.copy(openPage = { page = it }), preferences, null) {} }
        compose.onNodeWithText("关于").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText(PageId.Components.title).performScrollTo().performClick()
        // The sample body starts below the large top bar, whose search field (drawn in both of
        // the bar's title slots) is its lowest part.
        val barBottom = compose.onAllNodesWithText("搜索", useUnmergedTree = true).fetchSemanticsNodes().maxOf { it.boundsInRoot.bottom }
        // Comparing against the largest bottom among the search nodes covers both title slots.
        assertTrue(compose.onNodeWithText("组件展示").fetchSemanticsNode().boundsInRoot.top >= barBottom)
    }
}
