/*
 * Covers the planner name dialog with its limit for non-members, the plan edit form, sorting and
 * manual drag reordering in a plan's task list, and the collapsible finished group with the
 * progress filter. Dialogs sit behind mutable flags that the test sets again to reopen them,
 * because their dismiss callback hides them. Each store change is awaited with t.settle before the
 * snapshot is checked.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.PlannerSummary
import com.calbevex.iplan.data.becomeMember
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.feature.LocalPlanEditor
import com.calbevex.iplan.feature.PlannerNameDialog
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Planner names (and the free limit), the plan form, list sorting and a plan's progress card. */
@RunWith(AndroidJUnit4::class)
class PlannerAndSortingTest {
    @get:Rule val rule = createComposeRule()
    private val t = TodoStore()

    @After fun clear() = t.clear()

    @Test
    fun renamesAPlannerAndOnlyAMemberGetsASecondOne() {
        t.ready()
        val planner = t.store.snapshot.plannerSummaries.first()
        val count = t.store.snapshot.get(CoreKind.Project).size
        // A non-null summary makes the dialog rename that planner; null makes it create a new one.
        var summary by mutableStateOf<PlannerSummary?>(planner)
        var shown by mutableStateOf(true)
        // Set by the dialog's last callback, the one invoked when adding another planner is
        // refused.
        var blocked = false
        rule.setContent { t.Host { if (shown) PlannerNameDialog(summary, t.store, { shown = false }, { blocked = true }) } }
        rule.onNode(hasSetTextAction()).performTextReplacement("生活")
        rule.onNodeWithText("确定").performClick()
        t.settle(rule)
        assertEquals("生活", t.store.snapshot.find(CoreKind.Project, planner.id)!!.title)
        // Null summary plus a reopened dialog switches it to creating a planner.
        summary = null
        shown = true
        rule.onNode(hasSetTextAction()).performTextInput("副业")
        rule.onNodeWithText("确定").performClick()
        t.settle(rule)
        assertTrue(blocked)
        // The refused attempt leaves the number of planners unchanged.
        assertEquals(count, t.store.snapshot.get(CoreKind.Project).size)
        // Membership lifts the limit, so the same input now creates "副业".
        t.store.becomeMember()
        shown = true
        rule.onNode(hasSetTextAction()).performTextInput("副业")
        rule.onNodeWithText("确定").performClick()
        t.settle(rule)
        assertEquals(setOf("生活", "副业"), t.store.snapshot.get(CoreKind.Project).map { it.title }.toSet())
    }

    @Test
    fun createsThePlannerWhenNoneIsLeft() {
        t.ready()
        // Deletes every planner one at a time, settling after each write.
        t.store.snapshot.get(CoreKind.Project).forEach { p -> t.store.write { it.delete(CoreKind.Project, p.id) }; t.settle() }
        var shown by mutableStateOf(true)
        rule.setContent { t.Host { if (shown) PlannerNameDialog(null, t.store, { shown = false }, {}) } }
        rule.onNode(hasSetTextAction()).performTextInput("我的计划本")
        rule.onNodeWithText("确定").performClick()
        t.settle(rule)
        // With no planner left, one can be created without membership.
        assertEquals(listOf("我的计划本"), t.store.snapshot.get(CoreKind.Project).map { it.title })
    }

    @Test
    fun editsAPlanInTheForm() {
        t.ready()
        val list = t.list("复习", 6)
        val plan = t.store.snapshot.related(CoreKind.PeriodPlan, "task_list_id", list.id).single()
        val start = LocalDate.now().plusDays(1)
        var editing by mutableStateOf<String?>(null)
        // PlanEditor requests set editing instead of navigating, so the form replaces the list
        // page in place.
        val actions = t.actions().copy(openEntity = { page, id -> if (page == PageId.PlanEditor) editing = id })
        rule.setContent { t.Host { editing?.let { LocalPlanEditor(it, actions) } ?: PlanTaskListScreen(list.id, t.store, actions) } }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("编辑计划").performClick()
        // The fields are, by index, title, start date and end date, entered as ISO strings.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("考试复习")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(start.toString())
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement(start.plusDays(9).toString())
        rule.onNodeWithContentDescription("保存计划").performClick()
        t.settle(rule)
        val saved = t.store.snapshot.find(CoreKind.PeriodPlan, plan.id)!!
        assertEquals("考试复习", t.store.snapshot.find(CoreKind.TaskList, list.id)!!.title)
        // The stored end_at reads back one day after the typed end date: an end typed as start+9
        // is stored as start+10.
        assertEquals(start to start.plusDays(10), saved.number("start_at")!!.localDate() to saved.number("end_at")!!.localDate())
    }

    @Test
    fun sortsAListThenDragsATaskAboveAnother() {
        t.ready()
        val list = t.list("周末")
        t.task("洗车", listId = list.id)
        t.task("加油", listId = list.id)
        rule.setContent { t.Host { PlanTaskListScreen(list.id, t.store, t.actions()) } }
        rule.onNodeWithContentDescription("排序").performClick()
        rule.onNodeWithText("最早在前").performClick()
        t.settle(rule)
        // The sort direction is stored as text on the task list.
        assertEquals("oldestFirst", t.store.snapshot.find(CoreKind.TaskList, list.id)!!.text("creation_sort_direction"))
        rule.onNodeWithText("手动排序").performClick()
        // "沿用现在的顺序" turns on manual order while keeping the present order.
        rule.onNodeWithText("沿用现在的顺序").performClick()
        t.settle(rule)
        assertEquals("manual", t.store.snapshot.find(CoreKind.TaskList, list.id)!!.text("sort_mode"))
        // The sort sheet has closed.
        rule.onNodeWithText("取消").assertDoesNotExist()
        // In manual order a task is held on its row and dragged (in steps below the touch slop, so the list does not scroll).
        fun order() = t.store.tasks.filter { it.listId == list.id }.sortedBy { it.sortOrder }.map { it.title }
        // Destructuring takes the first two titles in current sortOrder.
        val (top, bottom) = order()
        val to = rule.onNodeWithText(top).fetchSemanticsNode().boundsInRoot
        val from = rule.onNodeWithText(bottom).fetchSemanticsNode().boundsInRoot
        rule.onNodeWithText(bottom).performTouchInput {
            down(center)
            advanceEventTime(1_000)
            // Aims a quarter of the way down the top row so the drop lands above it, in ten steps;
            // with the top row 0–100 px and the bottom centre at 150, the target is 25 and each
            // step is −12.5 px.
            repeat(10) { moveBy(Offset(0f, (to.top + to.height / 4 - from.center.y) / 10)) }
            up()
        }
        t.settle(rule)
        assertEquals(listOf(bottom, top), order())
    }

    @Test
    fun collapsesGroupsAndShowsOnlyFinishedFromThePlanProgress() {
        t.ready()
        val list = t.list("搬家", 3)
        val done = t.task("打包", listId = list.id)
        t.task("叫车", listId = list.id)
        // Finishes one of the two tasks before the page is shown.
        t.store.toggleTask(done.id)
        t.settle()
        rule.setContent { t.Host { PlanTaskListScreen(list.id, t.store, t.actions()) } }
        rule.onAllNodesWithText("打包").assertCountEquals(0) // the completed group starts collapsed
        // The header shows the finished count; clicking it expands the group.
        rule.onNodeWithText("已完成 · 1").performClick()
        rule.onNodeWithText("打包").assertExists()
        // Progress counts one finished of two tasks.
        rule.onNodeWithText("已完成 1/2").assertExists()
        // Clicking the progress card filters the list down to finished tasks.
        rule.onNodeWithText("任务进度").performClick()
        rule.onAllNodesWithText("叫车").assertCountEquals(0)
        rule.onNodeWithText("打包").assertExists()
    }
}
