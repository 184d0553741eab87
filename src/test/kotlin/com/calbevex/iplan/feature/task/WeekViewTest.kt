/*
 * Tests the week paging view over the real store through gestures: a long-press drag between day
 * cells, a swipe to change weeks, the per-day "更多" link and the completion checkbox. weekStart
 * uses the same first-weekday preference as the view, so cells line up with dates; as the
 * assertions show, week-cell-1 is weekStart and week-cell-3 is two days later. Callbacks record
 * into offset, more and t.opened instead of navigating, except in the one test that runs the whole
 * IPlanApp.
 */
package com.calbevex.iplan.feature.task

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.IPlanApp
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.feature.todo.TodoStore
import java.time.DayOfWeek
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The week view (default home page) over the real store: drag, paging, "more", completion. */
@RunWith(AndroidJUnit4::class)
class WeekViewTest {
    @get:Rule val rule = createComposeRule()
    private val t = TodoStore()
    /**
     * Derived from t.preferences so the test's week begins on the same weekday as the view's.
     */
    private val weekStart = currentWeekStart(DayOfWeek.of(t.preferences.calendar.firstWeekday))
    /**
     * State, so onWeekChanged feeds back into weekOffset and the view recomposes on the new page,
     * as a real host would.
     */
    private var offset by mutableIntStateOf(0)
    private val more = mutableListOf<String>()

    @After fun clear() = t.clear()

    private fun show() = rule.setContent {
        t.Host {
            TodoWeekPagingView(
                weekTasks = LocalCoreSnapshot.current.weekTasks,
                selectedPlannerIds = t.store.selectedPlannerIds,
                weekOffset = offset,
                onWeekChanged = { offset = it },
                onTask = { t.opened += it },
                onChecked = t.store::toggleTask,
                onCreate = { t.opened += "create:$it" },
                onMove = t.store::moveTask,
                onMore = { day, week -> more += "$day/$week" },
                modifier = Modifier,
            )
        }
    }

    @Test
    fun dragsATaskToAnotherDay() {
        t.ready()
        val task = t.task("写周报", start = weekStart.toString())
        show()
        val from = rule.onNodeWithText("写周报").fetchSemanticsNode().boundsInRoot.center
        val to = rule.onNodeWithTag("week-cell-3").fetchSemanticsNode().boundsInRoot.center
        rule.onNodeWithText("写周报").performTouchInput {
            // The 1,000 ms hold before any movement makes the press a long press, so the motion
            // drags the task instead of paging.
            down(center)
            advanceEventTime(1_000)
            // The path from the task's centre to cell 3's centre is split into five equal moves; a
            // 200 px offset, for example, becomes five 40 px steps.
            val step = (to - from) / 5f
            repeat(5) { moveBy(Offset(step.x, step.y)) }
            up()
        }
        t.settle(rule)
        // Dropping on week-cell-3 moves the start to weekStart plus two days.
        assertEquals(weekStart.plusDays(2).toString(), t.store.tasks.first { it.id == task.id }.start)
    }

    @Test
    fun pagesBetweenWeeksAndOpensADaysMoreList() {
        t.ready()
        t.task("周三的事", start = weekStart.plusDays(2).toString())
        show()
        // Every day cell can show "更多", so the match is narrowed to the one inside cell 3.
        rule.onNode(hasText("更多") and hasAnyAncestor(hasTestTag("week-cell-3"))).performClick()
        // onMore receives the day and the week start, recorded here as "day/week".
        assertEquals(listOf("${weekStart.plusDays(2)}/$weekStart"), more)
        rule.onNodeWithTag("week-cell-3").performTouchInput { swipeLeft() }
        rule.waitForIdle()
        // A left swipe moves to the following week, taking offset from 0 to 1.
        assertEquals(1, offset)
    }

    @Test
    fun togglesATaskOnADaysMorePage() {
        t.ready()
        val task = t.task("取快递", start = weekStart.toString())
        // The app itself over this store: the week view's "more" goes through AppNavigator.weekMore to WeekTasksRoute.
        rule.setContent { CompositionLocalProvider(LocalViewModelStoreOwner provides t) { IPlanApp() } }
        rule.onNode(hasText("更多") and hasAnyAncestor(hasTestTag("week-cell-1"))).performClick()
        rule.onNodeWithText(weekStart.toString()).assertExists() // the page's title
        // The checkbox is found in the unmerged tree by its sibling text, since merging folds it
        // into the row.
        rule.onNode(isToggleable() and hasAnySibling(hasText("取快递")), useUnmergedTree = true).performClick()
        // t.await polls the condition; waiting for busy to clear makes sure the toggle's write has
        // finished.
        t.await("finished", rule) { !t.store.busy && t.store.tasks.first { it.id == task.id }.finished }
    }

    @Test
    fun completesAndUncompletesATask() {
        t.ready()
        val task = t.task("买菜", start = weekStart.toString())
        show()
        rule.onNode(isToggleable() and hasAnySibling(hasText("买菜")), useUnmergedTree = true).performClick()
        t.await("finished", rule) { !t.store.busy && t.store.tasks.first { it.id == task.id }.finished }
        // The finished row moves to the day it was finished on; its checkbox is clicked there.
        val row = isToggleable() and isOn() and hasAnySibling(hasText("买菜"))
        // Waits until exactly one checked row exists before clicking it.
        t.await("the finished row", rule) { rule.onAllNodes(row, useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
        // Triggers the click through the semantics action rather than a simulated touch.
        rule.onNode(row, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        t.await("unfinished", rule) { !t.store.busy && !t.store.tasks.first { it.id == task.id }.finished }
    }
}
