/*
 * Runs habit, check-in, metric, focus and timeline flows through their Compose screens against a
 * LocalDataStore from the test's own ViewModelStore, asserting on the entities in its snapshot.
 * Screens leave only through ScreenActions, whose recording callbacks append to calls, so tests
 * read calls.last() to see where a screen would go. open() deletes leftover habits and focus
 * records, show() composes once and then swaps pages through a state, and settle() after each
 * write waits for the store and fails on a store error. Several flows reach the Membership page
 * until becomeMember() is called.
 */
package com.calbevex.iplan.feature.habit

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.await
import com.calbevex.iplan.data.becomeMember
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.feature.LocalEntityEditor
import com.calbevex.iplan.feature.LocalFocusTimer
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.timeline.HabitFocusHistoryScreen
import com.calbevex.iplan.feature.timeline.HabitFocusStatisticsScreen
import com.calbevex.iplan.feature.timeline.HabitTimelineScreen
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Habit, focus and timeline jobs through the screens, the real LocalDataStore and the native core. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w400dp-h1400dp")
class HabitJobsTest {
    @get:Rule val compose = createComposeRule()
    private val viewModels = ViewModelStore()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(application))[LocalDataStore::class.java]
    /**
     * Navigation record in call order: back, pages, features, picker results, page and id pairs
     * and draft markers.
     */
    private val calls = mutableListOf<Any?>()
    /**
     * Only back, openPage, openFeature, finishPicker, openEntity and openHabitGoalDraft record
     * into calls; every other action does nothing, and readRemark returns an empty string.
     */
    private val actions = ScreenActions(
        back = { calls += "back" }, openPage = { calls += it }, openFeature = { calls += it }, choose = { _, _, _ -> },
        openTask = {}, createTask = {}, weekMore = { _, _ -> }, editRemark = { _, _, _ -> }, readRemark = { "" },
        finishPicker = { calls += it }, openPlanner = {}, openEntity = { page, id -> calls += page to id }, openCalendar = {},
        createNote = {}, restoreNoteVersion = { _, _ -> }, openHabitGoalDraft = { calls += "draft:$it" },
    )
    /**
     * A LocalDate rather than an epoch day; tests build timestamps from it in the system zone.
     */
    private val today = LocalDate.now()

    /** The store's space outlives a test, so each starts without habits or focus records. */
    @Before
    fun open() {
        // After the space opens, every habit and focus record is deleted one write at a time,
        // settling after each; an entity no longer found in the snapshot when its turn comes is
        // skipped.
        await("open") { store.snapshot.spaceId.isNotEmpty() && !store.loading }
        (store.snapshot.get(CoreKind.Habit) + store.snapshot.get(CoreKind.FocusRecord)).forEach { entity ->
            if (store.snapshot.find(entity.type, entity.id) != null) { store.write { it.delete(entity.type, entity.id) }; settle() }
        }
    }

    @After fun clear() = viewModels.clear()

    /**
     * Passes only the condition to store.await, leaving its other parameters at their defaults.
     */
    private fun await(what: String, done: () -> Boolean) = store.await(what, done = done)

    private fun settle() {
        // Waits for the store to go idle, then for Compose to catch up, and asserts the write left
        // no error.
        await("write") { !store.busy }
        compose.waitForIdle()
        assertNull(store.error)
    }

    /**
     * The current page; show() swaps it without calling setContent again.
     */
    private val screen = mutableStateOf<(@Composable () -> Unit)?>(null)

    /** Shows [content] as the page; a later call swaps the page. */
    private fun show(content: @Composable () -> Unit) {
        // setContent runs only on the first call, as a compose rule accepts it once per test; the
        // composition then renders whatever the state holds.
        if (screen.value == null) compose.setContent {
            // Every page gets the store and an AppPreferences, and the snapshot flow is fed into
            // LocalCoreSnapshot so writes recompose the page.
            CompositionLocalProvider(LocalDataStoreOwner provides store, LocalAppPreferences provides AppPreferences(application)) {
                LocalCoreSnapshot.Provide(store.snapshots.collectAsState()) { screen.value?.invoke() }
            }
        }
        screen.value = content
        compose.waitForIdle()
    }

    /** The last clickable node showing [label] as text or description (dialogs and sheets come last). */
    private fun press(label: String) {
        // Text or content description, but only on clickable nodes, so a label that also appears
        // as plain text is skipped.
        val matcher = (hasText(label) or hasContentDescription(label)) and hasClickAction()
        // Waits up to five seconds for a match; on timeout the whole semantics tree is printed
        // before the failure is rethrown.
        runCatching { compose.waitUntil(5_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { println(compose.onAllNodes(isRoot()).printToString(100)); throw it }
        // Taking the last match means that, in a delete flow, the second press of 删除 hits the
        // confirmation's button rather than the page's.
        compose.onAllNodes(matcher).onLast().performClick()
        compose.waitForIdle()
    }

    /**
     * [index] counts editable fields in semantics tree order, e.g. 0 for a metric's name and 1 for
     * its unit.
     */
    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    /**
     * Substring match, so a label is found inside longer text.
     */
    private fun shown(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun habit(title: String, metric: Boolean = true): String {
        // writeTracked keys the operation by title, and the wait below ends once that key appears
        // in operationResults.
        store.writeTracked(title) {
            it.createHabitWithDraftGoals(
                mapOf("title" to JsonPrimitive(title), "is_enable_check_in_function" to JsonPrimitive(true),
                    "is_enable_focus_function" to JsonPrimitive(true), "is_enable_custom_metric_function" to JsonPrimitive(metric)),
                emptyList(),
            )
        }
        await("create") { title in store.operationResults }
        assertNull(store.error)
        // single also fails if two habits share the title.
        return store.snapshot.get(CoreKind.Habit).single { it.title == title }.id
    }

    private fun all(kind: CoreKind) = store.snapshot.get(kind)
    private fun get(kind: CoreKind, id: String) = store.snapshot.find(kind, id)

    private fun focus(habitId: String, start: Long, minutes: Int) {
        // The end is start plus the minutes in seconds: 30 minutes gives start + 1800.
        store.write { it.saveFocusBackfill(habitId, start, start + minutes * 60L, null, emptyList()) }
        settle()
    }

    @Test
    fun browsesHabitCardsAndReordersThemByDrag() {
        // Four habits, created in this order and destructured to their ids.
        val (a, b, c, d) = listOf("晨跑", "读书", "冥想", "练琴").map { habit(it) }
        show { HabitListScreen { page, id -> calls += page to id } }
        listOf("晨跑", "读书", "冥想").forEach { compose.onNodeWithText(it).assertExists() }
        // Two columns: 晨跑 dropped on 读书 beside it, 练琴 on 晨跑 above it, then 读书 on 晨跑 below it.
        for ((drag, drop, order) in listOf(Triple("晨跑", "读书", listOf(b, a, c, d)), Triple("练琴", "晨跑", listOf(b, d, a, c)), Triple("读书", "晨跑", listOf(d, a, b, c)))) {
            val from = compose.onNodeWithText(drag).fetchSemanticsNode().boundsInRoot.center
            val to = compose.onNodeWithText(drop).fetchSemanticsNode().boundsInRoot.center
            compose.onRoot().performTouchInput {
                // Holds the press for a second before moving, then moves in ten steps to the drop
                // target's centre.
                down(from); advanceEventTime(1_000)
                repeat(10) { moveTo(from + (to - from) * ((it + 1) / 10f)) }
                up()
            }
            settle()
            // The new order is read from sort_order in the store, not from the screen.
            assertEquals(order, all(CoreKind.Habit).sortedBy { it.number("sort_order") }.map { it.id })
        }
        press("读书")
        // A tap on a card opens its detail page with the habit's id.
        assertEquals(PageId.HabitDetail to b, calls.last())
    }

    @Test
    fun createsAHabitWithADraftGoal() {
        // A null id opens the form for a new habit.
        show { HabitConfigScreen(null, actions, null) {} }
        press("添加目标")
        // The draft callback receives an empty string here.
        assertEquals("draft:", calls.last())
        // The goal editor for a draft, with no entity id and an empty last argument.
        show { LocalEntityEditor(PageId.GoalEditor, CoreKind.HabitGoal, null, actions, "") }
        shown("目标次数")
        type(0, "3")
        press("保存")
        // Saving the draft ends through finishPicker, which records a PickerResult.
        await("draft") { calls.last() is PickerResult }
        // The result is handed to the config screen once and cleared by its callback.
        val result = mutableStateOf(calls.last() as PickerResult?)
        show { HabitConfigScreen(null, actions, result.value) { result.value = null } }
        shown("每天 3 次")
        press("名称")
        type(0, "早睡")
        press("保存")
        // Create writes the habit with its goal, then the screen goes back.
        press("创建")
        await("create") { all(CoreKind.Habit).isNotEmpty() }
        settle()
        assertEquals("back", calls.last())
        val habit = all(CoreKind.Habit).single()
        assertEquals("早睡", habit.title)
        // The draft's target of 3 was stored on a goal tied to the new habit.
        assertEquals(3.0, all(CoreKind.HabitGoal).single { it.text("habit_id") == habit.id }.number("target_count"))
    }

    @Test
    fun addsEditsAndDeletesAGoal() {
        val id = habit("喝水")
        // Opened with the habit's id the editor adds a goal to it; opened below with the goal's
        // id, it edits that goal.
        show { LocalEntityEditor(PageId.GoalEditor, CoreKind.HabitGoal, id, actions) }
        shown("目标次数")
        type(0, "2")
        press("保存")
        settle()
        val goal = all(CoreKind.HabitGoal).single()
        assertEquals(id to 2.0, goal.text("habit_id") to goal.number("target_count"))
        show { LocalEntityEditor(PageId.GoalEditor, CoreKind.HabitGoal, goal.id, actions) }
        type(0, "5")
        press("保存")
        settle()
        assertEquals(5.0, get(CoreKind.HabitGoal, goal.id)!!.number("target_count"))
        // The first press opens the confirmation; the second confirms it.
        press("删除")
        press("删除")
        settle()
        assertNull(get(CoreKind.HabitGoal, goal.id))
    }

    @Test
    fun editsAHabitsNameColourAndFunctionsThenDeletesIt() {
        val id = habit("阅读")
        show { HabitConfigScreen(id, actions, null) {} }
        press("名称")
        type(0, "精读")
        press("保存")
        settle()
        press("颜色")
        // Picking this colour must store the value asserted below.
        press("桃红")
        settle()
        press("关闭")
        press("专注")
        press("专注计时")
        settle()
        // The first node showing 打卡, clicked directly because press() would take the last one.
        compose.onAllNodesWithText("打卡")[0].performClick()
        press("添加目标")
        // For an existing habit, 添加目标 opens the goal editor with the habit's id.
        assertEquals(PageId.GoalEditor to id, calls.last())
        val edited = get(CoreKind.Habit, id)!!
        assertEquals("精读", edited.title)
        assertEquals(0xF0ADA0, edited.number("color")?.toInt())
        // The focus function must end up disabled after the presses above.
        assertEquals(false, edited.flag("is_enable_focus_function"))
        press("删除")
        shown("删除这个习惯？")
        press("删除")
        settle()
        assertNull(get(CoreKind.Habit, id))
        assertEquals("back", calls.last())
    }

    @Test
    fun detailChecksInTodayAndPastDaysNeedMembership() {
        val id = habit("喝水")
        // A goal of one check-in on every day, so the detail screen shows 每天 1 次.
        store.write { it.save(it.draft(CoreKind.HabitGoal).patch(mapOf("habit_id" to JsonPrimitive(id),
            "period_mode" to JsonPrimitive("unlimited"), "participation_mode" to JsonPrimitive("every_day"),
            "requirement_mode" to JsonPrimitive("per_day"), "target_count" to JsonPrimitive(1))), true) }
        settle()
        show { HabitDetailScreen(id, actions) }
        // The first clickable node with the day's number; when a number appears more than once,
        // the earlier node is taken.
        fun day(date: LocalDate) = compose.onAllNodes(hasText(date.dayOfMonth.toString()) and hasClickAction())[0]
        shown("每天 1 次")
        day(today).performClick()
        settle()
        assertEquals(1, all(CoreKind.HabitCheckIn).count { it.text("habit_id") == id })
        val yesterday = today.minusDays(1)
        // Pages back a month when yesterday falls in the previous month.
        if (yesterday.month != today.month) press("上个月")
        day(yesterday).performClick()
        compose.waitForIdle()
        // Without membership, a past-day check-in leads to the Membership page and writes nothing.
        press("立即补录")
        assertEquals(PageId.Membership, calls.last())
        assertEquals(1, all(CoreKind.HabitCheckIn).size)
        // After becoming a member, the same tap saves directly.
        store.becomeMember()
        day(yesterday).performClick()
        settle()
        // A past day is checked in at local noon, stored as epoch seconds in a double.
        val noon = yesterday.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond().toDouble()
        assertTrue(all(CoreKind.HabitCheckIn).any { it.number("check_in_at") == noon })
        if (yesterday.month != today.month) press("下个月")
        // Only tried when tomorrow is in the shown month; a future day must give this toast.
        if (today.plusDays(1).month == today.month) {
            day(today.plusDays(1)).performClick()
            assertEquals("不能为未来的日期打卡", ShadowToast.getTextOfLatestToast())
        }
        press("查看全部记录")
        assertEquals(PageId.AllCheckIns to id, calls.last())
        press("每天 1 次")
        // The goal row opens the goal editor; only the page is compared.
        assertEquals(PageId.GoalEditor, (calls.last() as Pair<*, *>).first)
        press("专注")
        shown("专注")
        compose.onNode(hasContentDescription("开始计时")).assertExists()
        press("指标")
        press("添加指标")
        assertEquals(PageId.MetricEditor to id, calls.last())
    }

    @Test
    fun checkInFormSavesANoteAndTheListDeletesIt() {
        val id = habit("拉伸")
        // The list opens the form: its add action with the habit's id, a row with the check-in's id.
        val list: @Composable () -> Unit = { AllCheckinHistoryListScreen(id, actions.copy(openEntity = { _, entity -> screen.value = { HabitCheckInScreen(entity!!, actions) } })) }
        show(list)
        press("打卡")
        // Surrounding spaces are trimmed before saving.
        type(0, " 晨间 ")
        press("保存")
        settle()
        assertEquals("晨间", all(CoreKind.HabitCheckIn).single().text("note"))
        show(list)
        press("打卡")
        // Choosing yesterday makes this a backfill, which needs membership first.
        press("昨天")
        press("保存")
        press("立即补录")
        assertEquals(PageId.Membership, calls.last())
        assertEquals(1, all(CoreKind.HabitCheckIn).size)
        store.becomeMember()
        press("保存")
        settle()
        // The earliest check-in now falls on yesterday.
        assertEquals(today.minusDays(1), all(CoreKind.HabitCheckIn).minOf { it.number("check_in_at")!! }.localDate())
        show(list)
        // Opens yesterday's row, the first node whose text contains 昨天.
        compose.onAllNodes(hasText("昨天", substring = true))[0].performClick()
        type(0, "午间")
        press("保存")
        settle()
        // Sorted by time, yesterday's edited note comes before today's.
        assertEquals(listOf("午间", "晨间"), all(CoreKind.HabitCheckIn).sortedBy { it.number("check_in_at") }.map { it.text("note") })
    }

    @Test
    fun fullCheckInListDeletesACheckIn() {
        val id = habit("拉伸")
        // A check-in written directly at the current instant, so the list shows it under 今天.
        store.write { it.saveHabitCheckIn(get(CoreKind.Habit, id)!!, Instant.now()) }
        settle()
        show { AllCheckinHistoryListScreen(id, actions) }
        shown("今天")
        // Deletion is offered as a custom accessibility action on the row, not as a visible
        // button.
        compose.onAllNodes(hasText("今天", substring = true))[0].performCustomAccessibilityActionWithLabel("删除")
        shown("删除这条打卡记录？")
        press("删除")
        settle()
        assertEquals(0, all(CoreKind.HabitCheckIn).size)
        shown("还没有打卡记录")
    }

    @Test
    fun addsEditsAndDeletesACustomMetric() {
        val id = habit("跑步")
        show { HabitConfigScreen(id, actions, null) {} }
        compose.onAllNodesWithText("指标")[0].performClick()
        press("添加指标")
        // Field 0 is the name and field 1 the unit.
        type(0, "距离"); type(1, "km")
        press("保存")
        settle()
        val metric = all(CoreKind.HabitMetric).single()
        // metric::text reads the three keys in order.
        assertEquals(listOf("距离", "km", id), listOf("name", "unit", "habit_id").map(metric::text))
        show { HabitMetricEditor(metric.id, actions) }
        type(0, "配速")
        press("保存")
        settle()
        assertEquals("配速", get(CoreKind.HabitMetric, metric.id)!!.text("name"))
        press("删除")
        shown("删除配速？")
        press("删除")
        settle()
        assertEquals(0, all(CoreKind.HabitMetric).size)
    }

    @Test
    fun recordsEditsAndDeletesMetricValues() {
        val id = habit("跑步")
        // The metric is written directly, with the habit's id, a name and a unit.
        store.write { it.save(it.draft(CoreKind.HabitMetric).patch(mapOf("habit_id" to JsonPrimitive(id), "name" to JsonPrimitive("距离"), "unit" to JsonPrimitive("km"))), true) }
        settle()
        val metric = all(CoreKind.HabitMetric).single().id
        show { HabitDetailScreen(id, actions) }
        press("指标")
        press("记录数据")
        type(0, "5.5")
        press("保存")
        settle()
        assertEquals(5.5, all(CoreKind.HabitMetricRecord).single().number("value"))
        show { HabitMetricRecordsScreen(metric, actions) }
        // The recorded value shows as 5.5; pressing its row opens it for editing.
        press("5.5")
        type(0, "6")
        press("保存")
        settle()
        assertEquals(6.0, all(CoreKind.HabitMetricRecord).single().number("value"))
        // The first node carrying any custom accessibility action is the record row.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))[0].performCustomAccessibilityActionWithLabel("删除")
        shown("删除这条记录？")
        press("删除")
        settle()
        assertEquals(0, all(CoreKind.HabitMetricRecord).size)
    }

    @Test
    fun startsAndStopsTheFocusTimer() {
        val id = habit("阅读")
        // Started with no habit id, the timer must pick the only habit, whose id is checked below.
        show { LocalFocusTimer(null, actions) }
        press("开始计时")
        assertEquals(id, store.runningHabit?.habitId)
        // At least a second of real time passes between start and stop.
        Thread.sleep(1100)
        press("结束计时")
        // Stopping must clear runningHabit and write one focus record for the habit.
        await("stop") { store.runningHabit == null && !store.busy && all(CoreKind.FocusRecord).isNotEmpty() }
        assertEquals(id, all(CoreKind.FocusRecord).single().text("habit_id"))
    }

    @Test
    fun timelineBackfillsAndEditsFocusForMembersOnly() {
        val id = habit("写作")
        // Yesterday at 10:00 local time; the record lasts 30 minutes.
        val start = today.minusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        focus(id, start, 30)
        show { HabitTimelineScreen({ calls += it }, 0, 0) {} }
        shown("写作")
        press("写作")
        // Tapping a record as a non-member offers membership instead of an editor.
        press("了解会员")
        assertEquals(PageId.Membership, calls.last())
        press("新增")
        shown("补录专注")
        press("关联习惯")
        press("写作")
        press("保存")
        // Saving a backfill without membership goes to Membership and adds nothing.
        press("立即补录")
        assertEquals(PageId.Membership, calls.last())
        assertEquals(1, all(CoreKind.FocusRecord).size)
        store.becomeMember()
        press("保存")
        settle()
        assertEquals(2, all(CoreKind.FocusRecord).size)
        // A second habit created while the timeline is shown; the next edit moves a record to it.
        val other = habit("阅读")
        press("写作")
        press("关联习惯")
        press("阅读")
        press("保存")
        settle()
        // One record stays with 写作 and the other now belongs to 阅读.
        assertEquals(listOf(id, other).sorted(), all(CoreKind.FocusRecord).map { it.text("habit_id") }.sorted())
    }

    @Test
    fun focusRecordListDeletesARecordAndStatisticsSumThem() {
        val id = habit("写作")
        // 45 minutes from the start of today, shown as 45 分钟 on both screens.
        focus(id, today.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), 45)
        show { HabitFocusStatisticsScreen(null, actions) }
        shown("45 分钟")
        show { HabitFocusHistoryScreen(null, actions) }
        shown("45 分钟")
        // A 600 px swipe left from the row's right edge reveals its delete action.
        compose.onNodeWithText("45 分钟").performTouchInput { swipeLeft(centerRight.x, centerRight.x - 600f) }
        shown("删除专注记录？")
        press("删除")
        settle()
        assertEquals(0, all(CoreKind.FocusRecord).size)
        // The empty state replaces the list once the only record is gone.
        shown("没有专注记录")
    }
}
