package com.calbevex.iplan.feature.calendar

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.CalendarRoute
import com.calbevex.iplan.app.CalendarRouteKind
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.ProjectNoteData
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.data.await
import com.calbevex.iplan.feature.task.TaskItem
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The calendar tab (TodoCalendarContent with its PlanCalendarView) over the real store and native core. */
@RunWith(AndroidJUnit4::class)
class TodoCalendarContentTest {
    /**
     * An Android compose rule over a ComponentActivity, so the activity's window, decor view and
     * locale are reachable for finding the PlanCalendarView and formatting dates.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Owns this test's LocalDataStore; clear() in the After method clears it so the view model
     * does not outlive the test.
     */
    private val viewModels = ViewModelStore()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    // A factory of this test's own application: AndroidViewModelFactory.getInstance keeps the first test's one
    // (and so its filesDir) for the whole JVM.
    private val store = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(application))[LocalDataStore::class.java]
    /**
     * Every test starts at tutorialStep 4; only tutorialOverlayAdvancesStepByStep sets it back to
     * 0 before showing the content.
     */
    private val preferences = AppPreferences(application).apply { updateCalendar(calendar.copy(tutorialStep = 4)) }
    /**
     * Every CalendarRoute the content emits, in order; tests read the last one, the only one, or
     * the whole set.
     */
    private val routes = mutableListOf<CalendarRoute>()
    private val openedTasks = mutableListOf<String>()
    /**
     * Replaced each time the content reports its chrome; tests poll todayVisible, firstDay,
     * settings and editing from it.
     */
    private var chrome = CalendarChrome()
    /**
     * Snapshot-state counters handed to the content: incrementing one recomposes it with a new
     * value, which the tests use to ask for the settings panel or a jump back to today.
     */
    private var settingsRequest by mutableIntStateOf(0)
    private var todayRequest by mutableIntStateOf(0)
    /**
     * Captured once as an epoch day, so all day arithmetic in the tests is plain Long addition.
     */
    private val today = LocalDate.now().toEpochDay()

    @After
    fun clear() = viewModels.clear()

    /**
     * Polls done through store.await, passing this compose rule along; [what] names the wait.
     */
    private fun await(what: String, done: () -> Boolean) = store.await(what, rule, done)

    private fun show() {
        // Waits for a space id and a finished load first, so every test that calls show() starts
        // from a loaded store.
        ready()
        rule.setContent {
            CompositionLocalProvider(LocalAppPreferences provides preferences) {
                // Feeds the store's snapshot flow into LocalCoreSnapshot as state, so each new
                // snapshot emitted by the store recomposes the calendar.
                LocalCoreSnapshot.Provide(store.snapshots.collectAsState()) {
                    TodoCalendarContent(store, settingsRequest, todayRequest, { chrome = it }, { routes += it }, { openedTasks += it })
                }
            }
        }
        // at() divides the view's width and height, so this waits until the PlanCalendarView
        // exists and has been laid out with a non-zero width.
        await("the calendar view") { calendar()?.width?.let { it > 0 } == true }
    }

    /**
     * Depth-first search from the decor view: returns the first PlanCalendarView found, trying
     * each group's children in index order, or null when none is attached.
     */
    private fun calendar(view: View = rule.activity.window.decorView): PlanCalendarView? =
        view as? PlanCalendarView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { calendar(group.getChildAt(it)) } }

    /** The centre of [day]'s column, [lane] bar lanes below the date; today's row is the second. */
    private fun at(day: Long, lane: Int = 0): Pair<Float, Float> {
        val view = calendar()!!
        val density = view.resources.displayMetrics.density
        // Row height is the view height over the configured row count, e.g. 1200 px over 6 rows
        // gives 200 px per row.
        val rowHeight = view.height / preferences.calendar.rows
        val week = calendarWeek(today, preferences.calendar.firstWeekday)
        // week is the first day of today's row, which is row 1; floorDiv keeps earlier days in
        // earlier rows. With week = today - 2, today + 14 gives row 1 + 16 / 7 = 3 and column 16
        // mod 7 = 2, while week - 3 gives row 1 + floorDiv(-3, 7) = 0 and column floorMod(-3, 7) =
        // 4.
        val row = 1 + Math.floorDiv(day - week, 7L)
        val column = Math.floorMod(day - week, 7L)
        // x is the column centre; y is the row top plus 37 dp to the first bar lane and 24 dp per
        // further lane, scaled by density: at 2.0, lane 1 lies 122 px below the row top.
        return ((column + 0.5f) * view.width / 7f) to (row * rowHeight + (26f + 11f + lane * 24f) * density)
    }

    private fun touch(action: Int, point: Pair<Float, Float>, down: Long) {
        // All events of one gesture share [down] as their down time, with the current uptime as
        // event time and no meta state.
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point.first, point.second, 0)
        // Dispatched straight to the view rather than through Compose test input, so the view's
        // own touch handling sees them.
        calendar()!!.dispatchTouchEvent(event)
        // The dispatch is done with the event, so recycle returns it to MotionEvent's pool.
        event.recycle()
    }

    private fun tap(point: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, point, down)
        touch(MotionEvent.ACTION_UP, point, down)
        rule.waitForIdle()
    }

    private fun longPress(point: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, point, down)
        // Advances the paused main looper past the long-press timeout plus 100 ms of slack, so the
        // view's long-press callback runs before the UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        touch(MotionEvent.ACTION_UP, point, down)
        rule.waitForIdle()
    }

    private fun drag(from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, from, down)
        // Four evenly spaced MOVE events, the last one on the target: from x 100 to 300 they land
        // at 150, 200, 250 and 300.
        for (step in 1..4) {
            touch(MotionEvent.ACTION_MOVE, (from.first + (to.first - from.first) * step / 4) to (from.second + (to.second - from.second) * step / 4), down)
        }
        touch(MotionEvent.ACTION_UP, to, down)
        rule.waitForIdle()
    }

    private fun plans() = store.snapshot.get(CoreKind.PeriodPlan)

    /** Clicks a long-press menu entry (a popup, which takes no injected touch here). */
    private fun menu(label: String) = rule.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)

    /** Waits for the one plan written after [before] (plan ids that stood before). */
    private fun newPlan(before: Set<String>) = plans().let { _ ->
        await("the plan") { !store.busy && plans().any { it.id !in before } }
        // Checked once the store is idle, so a failed write shows as this error rather than as a
        // missing plan.
        assertNull(store.error)
        // single fails when no new plan, or more than one, appeared.
        plans().single { it.id !in before }
    }

    /**
     * Ready means the snapshot has a space id and the store is no longer loading.
     */
    private fun ready() = await("the first snapshot") { store.snapshot.spaceId.isNotEmpty() && !store.loading }

    /**
     * end_at is exclusive: a plan on day d alone gives d..<d + 1, the form every assertion
     * compares against.
     */
    private fun range(plan: com.calbevex.iplan.data.LocalEntity) =
        plan.number("start_at")!!.localDate().toEpochDay()..<plan.number("end_at")!!.localDate().toEpochDay()

    /** A plan over [start, end) in the only planner, created as the calendar creates one. */
    private fun planOver(start: Long, end: Long): String {
        ready()
        val before = plans().map { it.id }.toSet()
        // The first Project in the snapshot is used as the planner the plan belongs to.
        val project = store.snapshot.get(CoreKind.Project).first().id
        // Written through the core directly, with a fixed title and colour, instead of through a
        // gesture.
        store.write { it.createCalendarPlan(project, "旅行", 0x72A5F3L, LocalDate.ofEpochDay(start), LocalDate.ofEpochDay(end)) }
        return newPlan(before).id
    }

    @Test
    fun browsesWeekRowsAndGoesBackToToday() {
        show()
        assertTrue(chrome.todayVisible)
        val view = calendar()!!
        // Each drag runs from near the top to near the bottom of the view, pulling earlier weeks
        // into sight; two of them must leave today off screen and put the first visible day more
        // than a week back.
        repeat(2) { drag(view.width / 2f to 5f, view.width / 2f to view.height - 5f) }
        await("today scrolled away") { !chrome.todayVisible }
        assertTrue(chrome.firstDay < today - 7)
        // Bumping the counter is the request to return; the content must bring today's row back
        // into view.
        todayRequest++
        await("back at today") { chrome.todayVisible }
    }

    @Test
    fun displaySettingsHideCompletedTasks() {
        show()
        // Bumping settingsRequest must open the settings panel, which the content reports through
        // chrome.settings.
        settingsRequest++
        await("the settings panel") { chrome.settings }
        // Toggling this option must be saved to preferences as completed = false.
        rule.onNodeWithText("已完成任务").performClick()
        await("the option saved") { !preferences.calendar.completed }
    }

    @Test
    fun longPressOnADayCreatesAOneDayPlan() {
        show()
        val before = plans().map { it.id }.toSet()
        // Two weeks on, in the fourth row.
        longPress(at(today + 14))
        menu("新建计划")
        // A long press on one day gives a one-day plan: start today + 14, exclusive end today +
        // 15.
        assertEquals(today + 14..<today + 15, range(newPlan(before)))
    }

    @Test
    fun draggingOverDaysCreatesAPlanForTheRange() {
        show()
        // The second day of today's row, so the drag to start + 3 stays inside one row.
        val start = calendarWeek(today, preferences.calendar.firstWeekday) + 1
        val before = plans().map { it.id }.toSet()
        // Dragging from the first to the fourth day covers both ends: four days, start..<start +
        // 4.
        drag(at(start), at(start + 3))
        rule.onNodeWithText("新建计划").performClick()
        val plan = newPlan(before)
        assertEquals(start..<start + 4, range(plan))
        // The plan's name lives on its task list, found through task_list_id; a plan made by
        // dragging gets the default name checked here.
        assertEquals("新计划", store.snapshot.find(CoreKind.TaskList, plan.text("task_list_id"))!!.text("name"))
    }

    @Test
    fun longPressMenuOpensNewTaskAnniversaryAndNoteForTheDay() {
        show()
        // Each entry gets its own long press, and each must emit a route of its kind carrying the
        // day as an ISO date string, as LocalDate.toString gives yyyy-MM-dd.
        for ((label, kind) in listOf("新建任务" to CalendarRouteKind.Task, "新建纪念日" to CalendarRouteKind.Anniversary, "新建日程" to CalendarRouteKind.Note)) {
            longPress(at(today + 15))
            menu(label)
            rule.waitForIdle()
            assertEquals(CalendarRoute(kind, startDate = LocalDate.ofEpochDay(today + 15).toString()), routes.last())
        }
    }

    @Test
    fun selectedPlanIsDraggedRecolouredAndDeleted() {
        // Next week's row (the third).
        val start = calendarWeek(today, preferences.calendar.firstWeekday) + 8
        // Created before show(), so the plan is in the snapshot the calendar first draws; it
        // covers start and start + 1.
        val id = planOver(start, start + 2)
        val plan = plans().single { it.id == id }
        show()
        // A long press on the bar selects the plan and opens its menu.
        longPress(at(start))
        rule.onNodeWithText("设置颜色").assertExists()
        // The end handle sits on the bar's right edge; dragging it two columns on moves the end.
        val view = calendar()!!
        val (x, y) = at(start + 1)
        // A column is view.width / 7 wide, so x + width / 14 - 1 is the last pixel of start + 1's
        // column, and the target lies two columns further. With a 700 px view the drag runs from x
        // + 49 to x + 249, moving the exclusive end from start + 2 to start + 4.
        drag(x + view.width / 14f - 1 to y, x + view.width / 14f * 5 - 1 to y)
        await("the new end") { !store.busy && range(store.snapshot.find(CoreKind.PeriodPlan, id)!!) == start..<start + 4 }
        // The date sheet moves the start a day earlier, then the end a day later.
        val format = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(rule.activity.resources.configuration.locales[0])
        // The start becomes start - 1; picking start + 4 as end date then gives an exclusive end
        // of start + 5, so the sheet's end date counts as inclusive.
        for ((role, day, want) in listOf(Triple("开始日期", start - 1, start - 1..<start + 4), Triple("结束日期", start + 4, start - 1..<start + 5))) {
            rule.onNodeWithText(role).performClick()
            rule.onNodeWithContentDescription(LocalDate.ofEpochDay(day).format(format)).performClick()
            rule.onNodeWithContentDescription("确认").performClick()
            await("the $role") { !store.busy && range(store.snapshot.find(CoreKind.PeriodPlan, id)!!) == want }
        }

        rule.onNodeWithText("设置颜色").performClick()
        rule.onNodeWithText("计划颜色").assertExists()
        // The plan's colour is stored on its task list, so the list's colour is read before and
        // after the change.
        val before = store.snapshot.find(CoreKind.TaskList, plan.text("task_list_id"))!!.number("color")
        rule.onNodeWithText(application.getString(com.calbevex.iplan.R.string.highlighter_color_red_light)).performClick()
        rule.onNodeWithContentDescription("确定").performClick()
        await("the colour") { !store.busy && store.snapshot.find(CoreKind.TaskList, plan.text("task_list_id"))!!.number("color") != before }
        // Only the low 24 bits are compared, so any bits above the RGB value do not matter.
        assertEquals(0xF15151, store.snapshot.find(CoreKind.TaskList, plan.text("task_list_id"))!!.number("color")!!.toInt() and 0xFFFFFF)

        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("删除计划及任务").performClick()
        await("the plan deleted") { !store.busy && store.snapshot.find(CoreKind.PeriodPlan, id) == null }
    }

    @Test
    fun tappingDayItemsOpensTaskAndPlanList() {
        ready()
        // The task goes into the inbox list, found by its is_inbox flag.
        val inbox = store.snapshot.get(CoreKind.TaskList).first { it.flag("is_inbox") }
        // Starts a week before today, so it shows in last week's row, in today's column.
        store.saveTask(TaskItem(title = "买牛奶", start = LocalDate.ofEpochDay(today - 7).toString(), listId = inbox.id), isNew = true) {}
        await("the task") { !store.busy && store.snapshot.tasks.any { it.title == "买牛奶" } }
        // First day of last week's row; the plan below spans that whole row.
        val week = calendarWeek(today, preferences.calendar.firstWeekday) - 7
        val planId = planOver(week, week + 7)
        show()
        // In last week's row plans take the first lane, tasks the next.
        tap(at(today - 7, lane = 1))
        // The task lane's tap must open exactly this task, by id, and nothing else.
        assertEquals(listOf(store.snapshot.tasks.single { it.title == "买牛奶" }.id), openedTasks)
        // Lane 0 of the same day holds the plan; its tap must emit one PlanTasks route with the
        // plan's list and id.
        tap(at(today - 7))
        val list = plans().single { it.id == planId }.text("task_list_id")
        assertEquals(CalendarRoute(CalendarRouteKind.PlanTasks, listId = list, planId = planId), routes.single())
    }

    @Test
    fun tappingADaysNoteAndAnniversaryOpensThem() {
        ready()
        val note = ProjectNoteData(UUID.randomUUID().toString(), null, null, null, System.currentTimeMillis() / 1000.0, "", "买菜", 0xFFF4C7, null)
        // Created through the core directly; the wait below ends when the snapshot holds it by
        // uuid.
        store.write { it.createTitledNote(note) }
        await("the note") { !store.busy && store.snapshot.find(CoreKind.ProjectNote, note.uuid) != null }
        // A yearly anniversary first occurring four years before today + 7, at local noon in epoch
        // seconds, so this year's occurrence falls a week on.
        store.write { it.saveAnniversaryFields(CoreKind.Anniversary, null, mapOf("title" to JsonPrimitive("生日"), "recurrence" to JsonPrimitive("yearly"),
            "occurred_at" to JsonPrimitive(LocalDate.ofEpochDay(today + 7).minusYears(4).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond()))) }
        await("the anniversary") { !store.busy && store.snapshot.get(CoreKind.Anniversary).isNotEmpty() }
        show()
        // The note is today's, the anniversary a week on: tap down the column over both rows (the second and third).
        val rowHeight = calendar()!!.height / preferences.calendar.rows
        (0..39).forEach { step -> tap(at(today).first to rowHeight * (1 + step / 20f)) }
        val day = CalendarRoute(CalendarRouteKind.AnniversaryDay, startDate = LocalDate.ofEpochDay(today + 7).toString())
        // Compared as a set, since several taps can hit the same item; it must hold exactly the
        // note's route and the anniversary day's route.
        assertEquals(setOf(CalendarRoute(CalendarRouteKind.Note, entityId = note.uuid), day), routes.toSet())
    }

    @Test
    fun selectedPlanIsRenamed() {
        // The second day of next week's row.
        val start = calendarWeek(today, preferences.calendar.firstWeekday) + 8
        val id = planOver(start, start + 2)
        // The name is stored on the plan's task list, so that list is checked after renaming.
        val list = plans().single { it.id == id }.text("task_list_id")
        show()
        longPress(at(start))
        rule.onNodeWithText("重命名").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("出差")
        rule.onNodeWithText("确定").performClick()
        await("the new name") { !store.busy && store.snapshot.find(CoreKind.TaskList, list)!!.text("name") == "出差" }
    }

    @Test
    fun tutorialOverlayAdvancesStepByStep() {
        // Back to step 0 before composing, so the overlay starts from its first step.
        preferences.updateCalendar(preferences.calendar.copy(tutorialStep = 0))
        show()
        rule.onNodeWithText("滑动创建").assertExists()
        rule.onNodeWithText("下一步").performClick()
        // Next must advance the saved step to 1 and show the next step's text.
        await("the next step") { preferences.calendar.tutorialStep == 1 }
        rule.onNodeWithText("长按修改").assertExists()
        // While the overlay is shown, the content reports editing as false.
        assertFalse(chrome.editing)
    }
}
