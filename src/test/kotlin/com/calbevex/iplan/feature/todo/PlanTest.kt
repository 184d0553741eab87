/*
 * Tests the plan tab list and a plan's task list page over the real store. The menu helper
 * long-presses a plan row and picks an action by its text. The tests chain create, open, rename,
 * schedule, archive and delete, each followed by t.settle before the snapshot is read. A plan's
 * schedule is a PeriodPlan record linked to its task list through task_list_id.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.localDate
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The plan tab and a plan's page over the real store. */
@RunWith(AndroidJUnit4::class)
class PlanTest {
    @get:Rule val rule = createComposeRule()
    private val t = TodoStore()
    /**
     * Passed to the content as state: true shows the create dialog, and the dialog's callback
     * resets it.
     */
    private var create by mutableStateOf(false)
    private val openedLists = mutableListOf<String>()

    @After fun clear() = t.clear()

    private fun show() = rule.setContent {
        t.Host { TodoPlanListContent(t.store, create, { create = false }, { openedLists += it }) }
    }

    private fun menu(title: String, action: String) {
        rule.onNodeWithText(title).performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
    }

    @Test
    fun createsOpensRenamesSchedulesAndArchivesAPlan() {
        t.ready()
        show()
        create = true
        rule.onNode(hasSetTextAction()).performTextInput("读书计划")
        rule.onNodeWithText("确定").performClick()
        t.settle(rule)
        val list = t.store.snapshot.get(CoreKind.TaskList).first { it.title == "读书计划" }
        rule.onNodeWithText("读书计划").performClick()
        // Clicking a plan row reports its list id once.
        assertEquals(listOf(list.id), openedLists)

        menu("读书计划", "重命名")
        rule.onNode(hasSetTextAction()).performTextReplacement("精读计划")
        rule.onNodeWithText("确定").performClick()
        t.settle(rule)
        assertEquals("精读计划", t.store.snapshot.find(CoreKind.TaskList, list.id)!!.title)

        menu("精读计划", "安排或调整计划")
        val today = LocalDate.now()
        rule.onNodeWithContentDescription(today.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))).performClick()
        rule.onNodeWithContentDescription("确认").performClick()
        t.settle(rule)
        // single() also checks that scheduling made exactly one PeriodPlan for the list.
        val plan = t.store.snapshot.related(CoreKind.PeriodPlan, "task_list_id", list.id).single()
        // start_at is a number, turned back into a date with localDate().
        assertEquals(today, plan.number("start_at")!!.localDate())

        menu("精读计划", "归档")
        t.settle(rule)
        // Archiving sets the is_archived flag; the list remains in the snapshot.
        assertEquals(true, t.store.snapshot.find(CoreKind.TaskList, list.id)!!.flag("is_archived"))
    }

    @Test
    fun deletesOnlyTheScheduleThenThePlanWithItsTasks() {
        t.ready()
        val list = t.list("健身计划", 6)
        val task = t.task("深蹲", listId = list.id)
        show()
        menu("健身计划", "删除")
        // "仅删除安排" removes only the PeriodPlan and keeps the list and its task.
        rule.onNodeWithText("仅删除安排").performClick()
        t.settle(rule)
        assertEquals(emptyList<Any>(), t.store.snapshot.related(CoreKind.PeriodPlan, "task_list_id", list.id))
        assertEquals(list.id, t.store.tasks.first { it.id == task.id }.listId)

        menu("健身计划", "删除")
        // "删除计划及任务" removes the list and its tasks together.
        rule.onNodeWithText("删除计划及任务").performClick()
        t.settle(rule)
        assertNull(t.store.snapshot.find(CoreKind.TaskList, list.id))
        assertNull(t.store.snapshot.find(CoreKind.Task, task.id))
    }

    @Test
    fun opensAPlansTaskListAndAddsToIt() {
        t.ready()
        val list = t.list("旅行准备")
        t.task("订酒店", listId = list.id)
        rule.setContent { t.Host { PlanTaskListScreen(list.id, t.store, t.actions()) } }
        rule.onNodeWithText("订酒店").assertExists()
        rule.onNodeWithContentDescription("新增").performClick()
        // "新增" asks for the task editor with the list id, so the new task belongs to this list.
        assertEquals("entity:${PageId.TaskEditor}:${list.id}", t.opened.last())
    }
}
