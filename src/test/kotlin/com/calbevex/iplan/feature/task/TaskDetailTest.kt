package com.calbevex.iplan.feature.task

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.PickerKind
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.app.PickerRoute
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.feature.LongTextEditScreen
import com.calbevex.iplan.feature.PickerScreen
import com.calbevex.iplan.feature.todo.TodoStore
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The task page (create, edit, pickers, remark, delete) over the real store. */
@RunWith(AndroidJUnit4::class)
class TaskDetailTest {
    @get:Rule val rule = createComposeRule()
    private val t = TodoStore()
    /**
     * Compose state, so assigning a PickerResult recomposes TaskDetailScreen with it; the page's
     * callback sets it back to null, so each result is applied once.
     */
    private var result by mutableStateOf<PickerResult?>(null)

    @After fun clear() = t.clear()

    /**
     * A null taskId opens the page for a new task, and an id opens that task for editing; every
     * test passes null as the second argument.
     */
    private fun show(taskId: String?) = rule.setContent {
        t.Host { TaskDetailScreen(taskId, null, t.store, t.actions(), result, { result = null }) }
    }

    @Test
    fun createsTasksWithSubtasksPriorityAndDatesSavingAndContinuing() {
        t.ready()
        show(null)
        // Text fields are found by index: index 0 is the title, and clicking "添加子任务" adds the
        // subtask field at index 1.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("整理书架")
        rule.onNodeWithText("添加子任务").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("擦灰")
        rule.onNodeWithText("重要").performClick()
        rule.onNodeWithText("明天").performClick()
        // Save-and-continue stores the task without leaving the page; the single "back" asserted
        // at the end comes from the second save only.
        rule.onNodeWithContentDescription("保存并继续添加").performClick()
        t.settle(rule)
        val first = t.store.tasks.first { it.title == "整理书架" }
        assertEquals("整理书架", first.title)
        assertEquals(listOf("擦灰"), first.subtasks.map { it.title })
        assertEquals(TaskPriority.Important, first.priority)
        // Dates are stored as LocalDate.toString() ISO strings, so the expected value is built the
        // same way.
        assertEquals(LocalDate.now().plusDays(1).toString(), first.start)
        // With no list chosen, the new task is filed in the inbox list.
        assertEquals(t.inbox.id, first.listId)
        // The next draft keeps the date and list and is saved with the page's save action.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("买灯泡")
        rule.onNodeWithContentDescription("保存任务").performClick()
        t.settle(rule)
        val second = t.store.tasks.first { it.title == "买灯泡" }
        assertEquals(first.start, second.start)
        assertEquals(listOf("back"), t.opened)
    }

    @Test
    fun editsATaskWithPickedEndDatePlannerAndRemark() {
        t.ready()
        val today = LocalDate.now()
        val task = t.task("跑步", start = today.toString())
        // The picker opens over the page, as the navigator's dialog route does, and answers with
        // the chosen value, which the navigator hands back to the page as its result.
        var picked: String? = null
        // Held in state so the test can open the PickerScreen overlay later just by assigning a
        // route; the picker's answer callback records the value and removes the overlay by nulling
        // the route.
        var pickerRoute by mutableStateOf<PickerRoute?>(null)
        rule.setContent {
            t.Host {
                Box {
                    TaskDetailScreen(task.id, null, t.store, t.actions(), result, { result = null })
                    pickerRoute?.let { route -> PickerScreen(route, {}, { picked = it; pickerRoute = null }) }
                }
            }
        }
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("晨跑")
        rule.onNodeWithText("选择").performClick()
        // Clicking "选择" only records a request in t.opened, shaped choose:kind:key:current, here
        // the Date picker for key "end" seeded with today.
        assertEquals("choose:${PickerKind.Date}:end:$today", t.opened.last())
        pickerRoute = PickerRoute(PickerKind.Planner, "planner", "")
        // The planner title can appear on both the page and the picker; onLast takes the picker's
        // entry, which is drawn last in the Box.
        rule.onAllNodesWithText(t.planner.title).onLast().performClick()
        rule.onNodeWithContentDescription("确认选择").performClick()
        assertEquals(t.planner.id, picked)
        // result holds one value at a time, so each waitForIdle lets the page apply and clear it
        // before the next assignment replaces it.
        result = PickerResult("end", today.plusDays(3).toString())
        rule.waitForIdle()
        result = PickerResult("planner", picked!!)
        rule.waitForIdle()
        result = PickerResult("remark", "慢跑五公里")
        rule.waitForIdle()
        rule.onNodeWithContentDescription("保存任务").performClick()
        t.settle(rule)
        val saved = t.store.tasks.first { it.id == task.id }
        assertEquals("晨跑", saved.title)
        assertEquals(today.plusDays(3).toString(), saved.end)
        assertEquals("慢跑五公里", saved.remark)
        // The "planner" result ends up as the task's projectId.
        assertEquals(t.planner.id, saved.projectId)
    }

    @Test
    fun writesARemarkOnTheLongTextPage() {
        var remark: String? = null
        // Only the last callback is observed: confirming with "完成" hands it the typed text.
        rule.setContent { t.Host { LongTextEditScreen("备注", "", "输入备注", "完成", {}, { remark = it }) } }
        rule.onNode(hasSetTextAction()).performTextInput("带上水杯")
        rule.onNodeWithContentDescription("完成").performClick()
        assertEquals("带上水杯", remark)
    }

    @Test
    fun deletesATaskFromItsPage() {
        t.ready()
        val task = t.task("退订杂志")
        show(task.id)
        // The delete button may lie below the visible part of the page, so it is scrolled into
        // view first.
        rule.onNodeWithText("删除任务").performScrollTo().performClick()
        // onLast takes the last node with that text, the dialog's button when the text occurs more
        // than once.
        rule.onAllNodesWithText("确认删除").onLast().performClick()
        t.settle(rule)
        // Deletion is checked in the snapshot, which find() returns null for once the task is
        // gone.
        assertNull(t.store.snapshot.find(CoreKind.Task, task.id))
        assertEquals(listOf("back"), t.opened)
    }
}
