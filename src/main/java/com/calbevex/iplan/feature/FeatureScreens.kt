package com.calbevex.iplan.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.CalendarRoute
import com.calbevex.iplan.app.Feature
import com.calbevex.iplan.app.HomePage
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.feature.anniversary.AnniversaryList
import com.calbevex.iplan.feature.calendar.CalendarChrome
import com.calbevex.iplan.feature.calendar.TodoCalendarContent
import com.calbevex.iplan.feature.task.TodoWeekPagingView
import com.calbevex.iplan.feature.task.currentWeekStart
import com.calbevex.iplan.feature.task.weekRange
import com.calbevex.iplan.feature.timeline.HabitTimelineScreen
import com.calbevex.iplan.feature.timeline.TimelineChrome
import com.calbevex.iplan.feature.todo.TodoInboxContent
import com.calbevex.iplan.feature.todo.TodoPlanListContent
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.FloatingTab
import com.calbevex.iplan.ui.components.IPlanCard
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.IPlanFloatingAddButton
import com.calbevex.iplan.ui.components.IPlanFloatingTab
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.floatingControlShadow
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/** 上月按钮标签 */
val lastMonthButtonLabel: @Composable RowScope.() -> Unit = { Text("上月") }

/** 下月按钮标签 */
val nextMonthButtonLabel: @Composable RowScope.() -> Unit = { Text("下月") }

@Composable
fun FeatureScreen(
    page: HomePage,
    onPage: (PageId) -> Unit,
    onFeature: (Feature) -> Unit,
    onBack: (() -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
    onPlanner: () -> Unit,
    store: LocalDataStore,
    onTask: (String) -> Unit,
    onCreate: (String?) -> Unit,
    onWeekMore: (day: String?, weekId: String) -> Unit,
    onEntity: (PageId, String?) -> Unit,
    onCalendar: (CalendarRoute) -> Unit,
    onCreateNote: (String?) -> Unit,
    homeTabs: List<HomePage> = emptyList(),
    onHomeTab: (HomePage) -> Unit = {},
) {
    val feature = page.feature
    var timelineChrome by remember { mutableStateOf(TimelineChrome()) }
    // Timeline requests are counters. Each tap bumps the value, so a repeated tap still reaches
    // HabitTimelineScreen as a new value.
    var timelineTodayRequest by rememberSaveable { mutableIntStateOf(0) }
    var timelineCloseRequest by rememberSaveable { mutableIntStateOf(0) }
    // This is true only on the Timeline feature, so a stale editing flag from another feature
    // cannot hide the back button, actions or tab bar.
    val timelineEditing = feature == Feature.Timeline && timelineChrome.editing
    if (feature == Feature.Notes) {
        NoteListScreen(onBack, onMenu, onPage, onEntity, onCreateNote) {
            HomeTabBar(
                homeTabs,
                page,
                onHomeTab,
                Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp),
            )
        }
        return
    }
    // Todo modes: 0 week, 1 calendar, 2 plans, 3 inbox.
    val todoMode = page.todoMode
    var weekOffset by rememberSaveable { mutableIntStateOf(0) }
    var calendarChrome by remember { mutableStateOf(CalendarChrome()) }
    var calendarSettingsRequest by rememberSaveable { mutableIntStateOf(0) }
    var calendarTodayRequest by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on the page, so switching pages always clears a pending sort request.
    var inboxSorting by rememberSaveable(page) { mutableStateOf(false) }
    // While calendar settings are open, the top bar is dimmed and its actions, back and menu are
    // ignored.
    val todoSettingsShown =
        feature == Feature.Todo && todoMode == 1 && calendarChrome.settings
    val firstWeekday = DayOfWeek.of(LocalAppPreferences.current.calendar.firstWeekday)
    // For example, weekOffset = -2 gives the start of the week two weeks before the current one,
    // using the preferred first weekday.
    val visibleWeekStart = currentWeekStart(firstWeekday).plusWeeks(weekOffset.toLong())
    val title = when {
        // Offsets -1, 0 and 1 get a fixed label. Any other offset shows the week's date range as
        // the title.
        feature == Feature.Todo && todoMode == 0 -> when (weekOffset) {
            -1 -> "上周"
            0 -> "本周"
            1 -> "下周"
            else -> weekRange(visibleWeekStart)
        }
        feature == Feature.Todo -> when (todoMode) {
            // firstDay is an epoch day, so only its year and month are shown.
            1 -> LocalDate.ofEpochDay(calendarChrome.firstDay)
                .format(DateTimeFormatter.ofPattern("yyyy年M月"))
            2 -> "计划"
            3 -> "收集箱"
            else -> feature.title
        }
        feature == Feature.Anniversary -> stringResource(R.string.anniversary_title)
        else -> feature.title
    }
    val actions = when (feature) {
        Feature.Todo -> buildList {
            if (todoMode == 3) add(ButtonAction("排序", AppIcon.Adjust, onClick = { inboxSorting = true }))
            if (todoMode == 1) add(ButtonAction("显示设置", AppIcon.Adjust, onClick = { calendarSettingsRequest += 1 }))
            // The planner shortcut is hidden while the calendar is in editing mode.
            if (!(todoMode == 1 && calendarChrome.editing)) add(ButtonAction("计划本", AppIcon.Planner, onClick = onPlanner))
        }
        Feature.Records -> emptyList()
        Feature.Notes -> emptyList()
        Feature.Anniversary -> listOf(
            ButtonAction(stringResource(R.string.anniversary_manage_categories), AppIcon.Adjust) {
                onPage(PageId.AnniversaryCategories)
            },
        )
        Feature.Timeline -> listOf(
            ButtonAction("明细", AppIcon.List, onClick = { onPage(PageId.FocusRecords) }),
            ButtonAction("统计", AppIcon.Chart, onClick = { onPage(PageId.FocusStatistics) }),
        )
        Feature.Review -> listOf(
            ButtonAction("问题模板", AppIcon.Adjust, onClick = { onPage(PageId.ReviewTemplates) }),
        )
    }
    PaperBackground(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().pageWindowInsets()) {
            Box(Modifier.alpha(if (todoSettingsShown) 0.35f else 1f)) {
                val topTitle = if (feature == Feature.Timeline) timelineChrome.title else title
                val visibleActions = (if (timelineEditing) emptyList() else actions)
                    .map { it.copy(enabled = it.enabled && !todoSettingsShown) }
                // The range appears as a subtitle only for the current week. For other offsets the
                // title already is the range, or the title is a relative label.
                val weeklyRange =
                    if (feature == Feature.Todo && todoMode == 0 && weekOffset == 0) weekRange(visibleWeekStart) else null
                // The first matching case wins, and at most one "back to today/this week" action
                // is shown.
                val topAction = when {
                    feature == Feature.Todo && todoMode == 1 && !calendarChrome.todayVisible -> {
                        ButtonAction(
                            "回到今天",
                            AppIcon.Calendar,
                            enabled = !todoSettingsShown,
                            onClick = { calendarTodayRequest += 1 },
                        )
                    }
                    feature == Feature.Todo && todoMode == 0 && weekOffset != 0 -> {
                        ButtonAction("回到本周", AppIcon.Calendar, onClick = { weekOffset = 0 })
                    }
                    feature == Feature.Timeline && timelineChrome.showsTodayAction -> {
                        ButtonAction("回到今天", AppIcon.Calendar, onClick = { timelineTodayRequest += 1 })
                    }
                    else -> null
                }
                // Back is dropped while the timeline is editing, because the close action takes
                // its place.
                CommonTopBar(
                    title = topTitle,
                    onBack = onBack?.takeUnless { timelineEditing }?.let { callback ->
                        { if (!todoSettingsShown) callback() }
                    },
                    onMenu = onMenu?.let { callback ->
                        { if (!todoSettingsShown) callback() }
                    },
                    actions = visibleActions,
                    subtitle = weeklyRange,
                    titleAction = topAction,
                    centerTitle = feature == Feature.Todo || feature == Feature.Anniversary || feature == Feature.Records || feature == Feature.Timeline,
                    leadingAction = if (timelineEditing) ButtonAction("关闭", AppIcon.Close) { timelineCloseRequest += 1 } else null,
                )
            }
            if (feature == Feature.Todo) {
                // The calendar hides the footer whenever it is either editing or showing settings.
                TodoContent(onPage, todoMode, weekOffset, { weekOffset = it }, store, onTask, onCreate, onWeekMore, onEntity, onCalendar, calendarSettingsRequest, calendarTodayRequest, { calendarChrome = it }, calendarChrome.editing || calendarChrome.settings, homeTabs, page, onHomeTab, inboxSorting, { inboxSorting = false })
            } else {
                Box(Modifier.fillMaxSize()) {
                    when (feature) {
                        Feature.Anniversary -> AnniversaryList { target, id -> if (id == null) onPage(target) else onEntity(target, id) }
                        Feature.Timeline -> HabitTimelineScreen(onPage, timelineTodayRequest, timelineCloseRequest) { timelineChrome = it }
                        else -> LocalFeatureContent(feature, onEntity)
                    }
                    // The tab bar is hidden during timeline editing, matching the hidden back
                    // button and actions.
                    if (!timelineEditing) {
                        HomeTabBar(
                            homeTabs,
                            page,
                            onHomeTab,
                            Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun TodoContent(
    onPage: (PageId) -> Unit,
    mode: Int,
    weekOffset: Int,
    onWeekChanged: (Int) -> Unit,
    store: LocalDataStore,
    onTask: (String) -> Unit,
    onCreate: (String?) -> Unit,
    onMore: (day: String?, weekId: String) -> Unit,
    onEntity: (PageId, String) -> Unit,
    onCalendar: (CalendarRoute) -> Unit,
    calendarSettingsRequest: Int,
    calendarTodayRequest: Int,
    onCalendarChrome: (CalendarChrome) -> Unit,
    calendarHidesFooter: Boolean,
    homeTabs: List<HomePage>,
    page: HomePage,
    onHomeTab: (HomePage) -> Unit,
    inboxSorting: Boolean,
    dismissInboxSorting: () -> Unit,
) {
    // Saved state is kept per mode key. Switching among modes 1, 2 and 3 restores each mode's own
    // rememberSaveable values. Mode 0 sits outside this holder.
    val modeStateHolder = rememberSaveableStateHolder()
    var inboxSelecting by remember { mutableStateOf(false) }
    var inboxCreationListId by remember { mutableStateOf<String?>(null) }
    var planSheetOpen by rememberSaveable { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        val floatingButtonSize = IPlanDimensions.floatingSide
        // This matches the footer below: gap padding above and below plus a button-high row. For
        // example, with gap 12.dp and side 56.dp it reserves 80.dp.
        val contentBottomPadding = IPlanDimensions.gap * 2f + floatingButtonSize
        if (mode == 0) {
            Column(Modifier.fillMaxSize().padding(bottom = contentBottomPadding)) {
                val weekTasks = LocalCoreSnapshot.current.weekTasks
                val selectedPlannerIds = store.selectedPlannerIds
                TodoWeekPagingView(
                    weekTasks = weekTasks,
                    selectedPlannerIds = selectedPlannerIds,
                    weekOffset = weekOffset,
                    onWeekChanged = onWeekChanged,
                    onTask = onTask,
                    onChecked = store::toggleTask,
                    onCreate = onCreate,
                    onMove = store::moveTask,
                    onMore = onMore,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
        } else {
            modeStateHolder.SaveableStateProvider(mode) {
                when (mode) {
                    2 -> {
                        TodoPlanListContent(
                            store = store,
                            createRequested = planSheetOpen,
                            onCreateConsumed = { planSheetOpen = false },
                            onOpenList = { onEntity(PageId.TaskList, it) },
                            bottomInset = contentBottomPadding,
                        )
                    }
                    3 -> TodoInboxContent(
                        store = store,
                        onTask = onTask,
                        onSelectingChanged = { inboxSelecting = it },
                        onCreationListChanged = { inboxCreationListId = it },
                        bottomInset = contentBottomPadding,
                        showSorting = inboxSorting,
                        dismissSorting = dismissInboxSorting,
                    )
                    else -> TodoCalendarContent(
                        store,
                        calendarSettingsRequest,
                        calendarTodayRequest,
                        onCalendarChrome,
                        onCalendar,
                        onTask,
                    )
                }
            }
        }
        // The footer is hidden while the inbox is selecting tasks, or while the calendar is
        // editing or showing settings.
        if (!(mode == 3 && inboxSelecting) && !(mode == 1 && calendarHidesFooter)) {
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(
                        horizontal = IPlanDimensions.pageInset,
                        vertical = IPlanDimensions.gap,
                    )
                    .height(floatingButtonSize),
            ) {
                HomeTabBar(
                    pages = homeTabs,
                    selected = page,
                    onSelect = onHomeTab,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    outerInset = 0.dp,
                )
                // In plans mode the button opens the plan sheet. In the inbox it creates a task
                // in the creation list if there is one. Otherwise it creates a task with no preset.
                IPlanFloatingAddButton(
                    onClick = {
                        val selected = inboxCreationListId
                        when {
                            mode == 2 -> planSheetOpen = true
                            mode == 3 && selected != null -> onEntity(PageId.TaskEditor, selected)
                            else -> onCreate(null)
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomEnd).floatingControlShadow(),
                    onLongClick = if (mode == 2) null else {
                        { onPage(PageId.VoiceInput) }
                    },
                )
            }
        }
    }
}

@Composable
private fun HomeTabBar(
    pages: List<HomePage>,
    selected: HomePage,
    onSelect: (HomePage) -> Unit,
    modifier: Modifier,
    outerInset: Dp = IPlanDimensions.pageInset,
) {
    // A tab bar is only drawn with two or more pages.
    if (pages.size <= 1) return
    // Both sides are inset by the button width plus a gap, so the centered tab never overlaps the
    // add button at the bottom end. For example, 0.dp + 56.dp + 12.dp = 68.dp per side.
    val centerInset = outerInset + IPlanDimensions.floatingSide + IPlanDimensions.gap
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth().padding(horizontal = centerInset),
        contentAlignment = Alignment.Center,
    ) {
        IPlanFloatingTab(
            tabs = pages.map {
                FloatingTab(
                    title = it.title,
                    icon = it.icon,
                    iconCanvasSide = IPlanDimensions.todoTabIconCanvasSide,
                )
            },
            selectedIndex = pages.indexOf(selected),
            onSelected = { onSelect(pages[it]) },
            modifier = Modifier.widthIn(max = maxWidth).floatingControlShadow(),
        )
    }
}

@Composable
fun MonthCalendar(onDay: (String) -> Unit = {}) {
    // This is a Long to match YearMonth.plusMonths, and it is saved across recreation. The month
    // is always relative to the current month.
    var monthOffset by rememberSaveable { mutableLongStateOf(0L) }
    val month = YearMonth.now().plusMonths(monthOffset)
    IPlanCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                TextButton({ monthOffset-- }) { Text("‹") }
                Text("${month.year} 年 ${month.monthValue} 月", style = MaterialTheme.typography.titleMedium)
                TextButton({ monthOffset++ }) { Text("›") }
            }
            Row {
                CalendarLabels.weekdays.forEach { Text(it, Modifier.weight(1f), color = IPlanColors.secondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium) }
            }
            // Columns start on Monday: a month beginning on Monday has offset 0, and one beginning
            // on Sunday has offset 6.
            val firstCell = month.atDay(1).dayOfWeek.value - 1
            // This is the row count, computed as a ceiling division. A 31-day month starting on
            // Sunday gives (6 + 31 + 6) / 7 = 6 rows. A 28-day February starting on Monday gives
            // (0 + 28 + 6) / 7 = 4 rows.
            val rowCount = (firstCell + month.lengthOfMonth() + 6) / 7
            for (row in 0 until rowCount) Row {
                for (column in 0 until 7) {
                    // Cells before the first day or after the last day get numbers outside
                    // 1..length and stay empty.
                    val day = row * 7 + column - firstCell + 1
                    Box(Modifier.weight(1f).height(36.dp), contentAlignment = Alignment.Center) {
                        if (day in 1..month.lengthOfMonth()) {
                            val date = month.atDay(day)
                            Text(
                                day.toString(),
                                Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(if (date == LocalDate.now()) IPlanColors.accentWash else Color.Transparent)
                                    .clickable(onClickLabel = date.toString()) { onDay(date.toString()) }
                                    .padding(8.dp),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FeatureListBody(
    onAdd: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 100.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
        IPlanFloatingAddButton(onAdd, Modifier.align(Alignment.BottomEnd).padding(20.dp).floatingControlShadow())
    }
}
