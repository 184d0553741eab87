/*
 * Picks the composable screen to show for a navigation page. PageScreen sends the pages it names
 * to their own screens, hands the pages of localBusinessPages to LocalBusinessPage, and renders
 * every other page in a PageScaffold. That scaffold holds a welcome text, a pair of calendar
 * checkboxes, or an empty-state message, followed by a row for each child page. Calendar choices
 * are read from and written back to AppPreferences, and the picker result with its consume
 * callback is passed only to the screens that take it.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.habit.AllCheckinHistoryListScreen
import com.calbevex.iplan.feature.habit.HabitCheckInScreen
import com.calbevex.iplan.feature.habit.HabitConfigScreen
import com.calbevex.iplan.feature.habit.HabitDetailScreen
import com.calbevex.iplan.feature.habit.HabitMetricEditor
import com.calbevex.iplan.feature.habit.HabitMetricRecordEditor
import com.calbevex.iplan.feature.habit.HabitMetricRecordsScreen
import com.calbevex.iplan.feature.timeline.FocusRecordEditorScreen
import com.calbevex.iplan.feature.timeline.HabitFocusHistoryScreen
import com.calbevex.iplan.feature.timeline.HabitFocusStatisticsScreen
import com.calbevex.iplan.feature.todo.PlanTaskListScreen
import com.calbevex.iplan.feature.account.AccountScreen
import com.calbevex.iplan.feature.account.LoginScreen
import com.calbevex.iplan.feature.account.SyncConflictScreen
import com.calbevex.iplan.feature.calendar.CalendarHolidaySettings
import com.calbevex.iplan.feature.feedback.FeedbackScreen
import com.calbevex.iplan.feature.guide.UserGuideScreen
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.SectionTitle
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.pageWindowInsets

/**
 * Routes one page to its screen, with entityId, actions, preferences and the pending picker result
 * passed along to the screens that take them.
 */
@Composable
fun PageScreen(
    page: PageId,
    entityId: String?,
    actions: ScreenActions,
    preferences: AppPreferences,
    result: PickerResult?,
    consumeResult: () -> Unit
) {
    // The first matching branch wins, so the pages named here reach their dedicated screens before
    // the set test, and only pages matched by neither fall through to the generic scaffold.
    when (page) {
        PageId.Settings -> SettingsScreen(preferences, actions)
        PageId.HomeSettings -> HomePageSettings(preferences, actions.back)
        PageId.Appearance, PageId.PaperSettings -> ThemeScreen(preferences, actions.back)
        PageId.ChinaHolidayDisplay -> CalendarHolidaySettings(preferences, actions.back)
        // Receives entityId unchanged, so it may be null.
        PageId.QuadrantNames -> PriorityNameSettings(entityId, actions)
        PageId.Account -> AccountScreen(actions)
        // Login and Verification share LoginScreen and differ only in this flag: false here, true
        // on the next line.
        PageId.Login -> LoginScreen(false, actions)
        PageId.Verification -> LoginScreen(true, actions)
        // A null id shows the conflict list, while ConflictDetail passes entityId to show one
        // conflict.
        PageId.Conflicts -> SyncConflictScreen(null, actions)
        PageId.ConflictDetail -> SyncConflictScreen(entityId, actions)
        PageId.Guide -> UserGuideScreen(actions.back)
        PageId.Feedback -> FeedbackScreen(actions.back)
        // The gallery gets the picker callback from actions together with the pending result and
        // the callback that clears it.
        PageId.Components -> ComponentGallery(actions.back, actions.choose, result, consumeResult)
        in localBusinessPages -> LocalBusinessPage(page, entityId, actions, result, consumeResult)
        else -> PageScaffold(page.title, actions.back) {
            // Chooses the body placed above the child-page rows that follow.
            when (page) {
                PageId.GuideWelcome, PageId.Philosophy, PageId.WhatsNew -> {
                    SectionTitle("把生活留在一本手账里")
                    Text("创建计划本，收集任务，记录习惯，保存笔记。当前数据保存在本机。")
                }
                PageId.Appearance -> {}
                PageId.WeekStart -> SuperItemGroup {
                    // Each pair is a stored firstWeekday value and its label. A row is checked
                    // when the stored value equals its own, and a tap writes that value whatever
                    // Boolean the checkbox reports, so the two rows act as a single choice:
                    // tapping the checked row leaves it checked. The remembered lambda keeps the
                    // same callback across recompositions until preferences or value change.
                    listOf(7 to "星期日", 1 to "星期一").forEach { (value, label) ->
                        SuperItemRow(label, SuperItemType.Checkbox(preferences.calendar.firstWeekday == value, remember(preferences, value) { { _: Boolean -> preferences.updateCalendar(preferences.calendar.copy(firstWeekday = value)) } }))
                    }
                }
                // Same single-choice pattern for completedOnPlan: false selects the
                // completion-date row, true the plan-date row.
                PageId.CompletedDate -> SuperItemGroup {
                    listOf(false to "完成日期", true to "计划日期").forEach { (value, label) ->
                        SuperItemRow(label, SuperItemType.Checkbox(preferences.calendar.completedOnPlan == value, remember(preferences, value) { { _: Boolean -> preferences.updateCalendar(preferences.calendar.copy(completedOnPlan = value)) } }))
                    }
                }
                else -> EmptyState(
                    page.title,
                    when (page) {
                        PageId.Account, PageId.Login, PageId.Verification, PageId.Conflicts, PageId.ConflictDetail -> "当前使用本地游客空间，登录与云同步暂未接入。"
                        PageId.ReviewDetail, PageId.ReviewTemplates, PageId.ReviewTemplateEditor, PageId.ReviewMood -> "复盘数据暂不在本地内核范围内。"
                        else -> "此能力尚未接入，当前不会写入或生成数据。"
                    }
                )
            }
            // Lists every child of the page as an arrow row that opens it through
            // actions.openPage, whichever body was shown above. Pages without children get no
            // group.
            if (page.children.isNotEmpty()) SuperItemGroup { page.children.forEach { child -> SuperItemRow(child.title, SuperItemType.RightTextWithArrow(onClick = remember(actions, child) { { actions.openPage(child) } })) } }
        }
    }
}

/** Pages whose screens read and write the local data; [PageScreen] hands them to [LocalBusinessPage]. */
internal val localBusinessPages = setOf(
    PageId.TaskList, PageId.PlanEditor, PageId.ListEditor, PageId.PlannerEditor,
    PageId.HabitDetail, PageId.HabitEditor, PageId.GoalEditor, PageId.CheckIn, PageId.AllCheckIns,
    PageId.MetricEditor, PageId.MetricRecordEditor, PageId.MetricRecords,
    PageId.FocusTimer, PageId.FocusRecords, PageId.FocusStatistics, PageId.FocusEditor,
    PageId.NoteHistory, PageId.NoteVersion, PageId.NoteCategoryEditor,
)

/**
 * One screen per page of [localBusinessPages]. [entityId] is the entity the page shows, or for a
 * new entity the parent it belongs to (the habit of a new check-in, goal or metric, the metric of
 * a new record); screens that need an id get "" when none was given and find nothing.
 */
@Composable
internal fun LocalBusinessPage(
    page: PageId,
    entityId: String?,
    actions: ScreenActions,
    result: PickerResult?,
    consumeResult: () -> Unit,
) {
    // Gives "" in place of a null entityId for the screens that take a non-null id. A null
    // entityId therefore makes them look up "" and find nothing.
    val id = entityId.orEmpty()
    // Any page outside the matched set renders nothing, through the final Unit branch.
    when (page) {
        // The task list also receives the data store owner read from the composition local at this
        // point.
        PageId.TaskList -> PlanTaskListScreen(id, LocalDataStoreOwner.current, actions)
        // Receives entityId unchanged, as do the focus and note screens below, so they can tell a
        // missing id from a given one.
        PageId.PlanEditor -> LocalPlanEditor(entityId, actions)
        PageId.HabitDetail -> HabitDetailScreen(id, actions)
        // Only the habit editor among these screens gets the picker result and consumeResult.
        PageId.HabitEditor -> HabitConfigScreen(entityId, actions, result, consumeResult)
        PageId.CheckIn -> HabitCheckInScreen(id, actions)
        PageId.AllCheckIns -> AllCheckinHistoryListScreen(id, actions)
        PageId.MetricEditor -> HabitMetricEditor(id, actions)
        PageId.MetricRecordEditor -> HabitMetricRecordEditor(id, actions)
        PageId.MetricRecords -> HabitMetricRecordsScreen(id, actions)
        PageId.FocusTimer -> LocalFocusTimer(entityId, actions)
        PageId.FocusRecords -> HabitFocusHistoryScreen(entityId, actions)
        PageId.FocusStatistics -> HabitFocusStatisticsScreen(entityId, actions)
        PageId.FocusEditor -> FocusRecordEditorScreen(entityId, actions)
        PageId.NoteHistory -> NoteHistoryScreen(entityId, actions)
        PageId.NoteVersion -> NoteVersionScreen(entityId, actions)
        // Four editor pages share LocalEntityEditor and differ only in the CoreKind they pass,
        // alongside the page itself and the nullable entityId.
        PageId.GoalEditor -> LocalEntityEditor(page, CoreKind.HabitGoal, entityId, actions)
        PageId.PlannerEditor -> LocalEntityEditor(page, CoreKind.Project, entityId, actions)
        PageId.ListEditor -> LocalEntityEditor(page, CoreKind.TaskList, entityId, actions)
        PageId.NoteCategoryEditor -> LocalEntityEditor(page, CoreKind.NoteCategory, entityId, actions)
        else -> Unit
    }
}
