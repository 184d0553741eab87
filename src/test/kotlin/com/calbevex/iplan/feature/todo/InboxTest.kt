package com.calbevex.iplan.feature.todo

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.feature.task.TaskPriority
import com.calbevex.iplan.ui.components.PlannerSidePanel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The inbox and its task list panel over the real store. */
@RunWith(AndroidJUnit4::class)
class InboxTest {
    @get:Rule val rule = createComposeRule()
    private val t = TodoStore()

    @After fun clear() = t.clear()

    /**
     * Only the first callback records anything; the other two are no-ops.
     */
    private fun show() = rule.setContent { t.Host { TodoInboxContent(t.store, { t.opened += it }, {}, {}) } }

    @Test
    fun filtersByPlannerChipAndHidesPlannersInTheSidePanel() {
        t.ready()
        // A second planner needs membership; test code writes as a member would.
        t.store.write { it.savePlannerName(null, "工作", true) }
        // Called without the rule because nothing has been rendered yet.
        t.settle()
        val work = t.store.snapshot.get(CoreKind.Project).first { it.title == "工作" }
        // Every planner shown here has a list flagged is_inbox, found through the project_id
        // relation.
        val workInbox = t.store.snapshot.related(CoreKind.TaskList, "project_id", work.id).first { it.flag("is_inbox") }
        // Puts "家务活" in the default planner's inbox and "写方案" in the new planner's, so the filters
        // can be told apart.
        t.task("家务活", listId = t.store.snapshot.related(CoreKind.TaskList, "project_id", t.planner.id).first { it.flag("is_inbox") }.id)
        t.task("写方案", listId = workInbox.id)
        // Switching this flag swaps the panel and the inbox in one composition; the planner
        // selection lives in the store, so it carries across.
        var panel by mutableStateOf(false)
        rule.setContent {
            t.Host {
                if (panel) {
                    // When selectedPlannerIds is null, every planner id counts as selected.
                    PlannerSidePanel(rememberDrawerState(DrawerValue.Open), t.store.snapshot.plannerSummaries, t.store.selectedPlannerIds ?: t.store.snapshot.plannerIds, t.store::selectPlanner, {}) {}
                } else {
                    TodoInboxContent(t.store, { t.opened += it }, {}, {})
                }
            }
        }
        // Choosing the "工作" chip shows only that planner's tasks.
        rule.onNodeWithText("工作").performClick() // the chip
        rule.onAllNodesWithText("家务活").assertCountEquals(0)
        rule.onNodeWithText("写方案").assertExists()
        panel = true
        // Clicking the planner in the side panel removes it from the selection, so afterwards only
        // the other planner's tasks show.
        rule.onNodeWithText("工作").performClick() // the planner cell in the side panel
        rule.waitForIdle()
        // A selection has been made at this point, so selectedPlannerIds is non-null.
        assertEquals(false, t.store.selectedPlannerIds!!.contains(work.id))
        panel = false
        rule.onAllNodesWithText("写方案").assertCountEquals(0)
        rule.onNodeWithText("家务活").assertExists()
        // Deleting the planner (its plans and tasks go with it), as the side panel's menu does.
        t.store.write { it.delete(CoreKind.Project, work.id) }
        t.settle(rule)
        assertNull(t.store.snapshot.find(CoreKind.Project, work.id))
        // The deleted planner's inbox tasks go with it, leaving none with that listId.
        assertEquals(emptyList<String>(), t.store.tasks.filter { it.listId == workInbox.id }.map { it.title })
    }

    @Test
    fun togglesASubtask() {
        t.ready()
        val task = t.task("搬家", subtasks = listOf("贴标签"))
        show()
        // The task's own checkbox shares the row; the subtask's is the last one.
        rule.onAllNodes(isToggleable() and hasAnySibling(hasText("贴标签")), useUnmergedTree = true).onLast().performClick()
        t.settle(rule)
        assertEquals(true, t.store.tasks.first { it.id == task.id }.subtasks.single().finished)
    }

    @Test
    fun multiSelectsForPriorityAndDelete() {
        t.ready()
        val a = t.task("任务甲")
        val b = t.task("任务乙")
        show()
        // A long press starts multi-select, and "全选" then selects both tasks.
        rule.onNodeWithText("任务甲").performTouchInput { longClick() }
        rule.onNodeWithText("全选").performClick()
        rule.onNodeWithText("优先级").performClick()
        // The priority title can occur more than once; onLast takes the menu option.
        rule.onAllNodesWithText(TaskPriority.Important.title).onLast().performClick()
        t.settle(rule)
        assertEquals(TaskPriority.Important, t.store.tasks.first { it.id == a.id }.priority)
        assertEquals(TaskPriority.Important, t.store.tasks.first { it.id == b.id }.priority)
        // The assertions show that only "任务乙" is deleted, so this long press starts a selection
        // holding just that task.
        rule.onNodeWithText("任务乙").performTouchInput { longClick() }
        rule.onNodeWithText("删除").performClick()
        rule.onAllNodesWithText("确认删除").onLast().performClick()
        t.settle(rule)
        assertNull(t.store.snapshot.find(CoreKind.Task, b.id))
        assertTrue(t.store.snapshot.find(CoreKind.Task, a.id) != null)
    }

    @Test
    fun multiSelectsToMoveAndSchedule() {
        t.ready()
        val list = t.list("装修")
        val task = t.task("量尺寸", listId = t.store.snapshot.related(CoreKind.TaskList, "project_id", t.planner.id).first { it.flag("is_inbox") }.id)
        show()
        rule.onNodeWithText("量尺寸").performTouchInput { longClick() }
        rule.onNodeWithText("安排").performClick()
        val today = LocalDate.now()
        // Calendar days are addressed by their full localized date description in the default
        // locale.
        rule.onNodeWithContentDescription(today.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))).performClick()
        rule.onNodeWithContentDescription("确认").performClick()
        t.settle(rule)
        assertEquals(today.toString(), t.store.tasks.first { it.id == task.id }.start)
        rule.onNodeWithText("量尺寸").performTouchInput { longClick() }
        rule.onNodeWithText("移动").performClick()
        // Picking a list's title moves the selected task into that list.
        rule.onNodeWithText("装修").performClick()
        t.settle(rule)
        assertEquals(list.id, t.store.tasks.first { it.id == task.id }.listId)
    }

    @Test
    fun swipesATaskToDelete() {
        t.ready()
        val task = t.task("过期优惠券")
        show()
        // A left swipe reveals the row's delete action, which still asks for confirmation.
        rule.onNodeWithText("过期优惠券").performTouchInput { swipeLeft() }
        rule.onNodeWithText("删除").performClick()
        rule.onAllNodesWithText("确认删除").onLast().performClick()
        t.settle(rule)
        assertNull(t.store.snapshot.find(CoreKind.Task, task.id))
    }

    @Test
    fun reschedulesOverdueTasksToToday() {
        t.ready()
        // Starting three days ago makes the task overdue.
        val task = t.task("交水费", start = LocalDate.now().minusDays(3).toString())
        show()
        // The clickable node beside the "逾期" header reschedules the overdue tasks to today.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("逾期")), useUnmergedTree = true).performClick()
        t.settle(rule)
        assertEquals(LocalDate.now().toString(), t.store.tasks.first { it.id == task.id }.start)
    }
}
