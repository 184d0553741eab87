/*
 * Builds a component showcase screen whose samples only change local state and a shared status
 * message. ComponentGallery owns nearly all remembered state and hands the MutableState holders
 * themselves to ComponentGalleryContent, so taps in the sample list flip flags that
 * ComponentGallery reads on the next recomposition to show its dialogs, sheets and popups. Picker
 * requests leave through onPicker, and the answer comes back as result, which is written into the
 * same message that InlineNotice shows. The plan selection sample is pushed into a
 * BottomSheetContainerState by a plain function and drawn by BottomSheetContainerView at the end
 * of ComponentGallery. Opening the long text editor replaces the whole screen until it closes.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PickerKind
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.PlannerSummary
import com.calbevex.iplan.feature.anniversary.AnniversaryCard
import com.calbevex.iplan.feature.anniversary.AnniversaryTheme
import com.calbevex.iplan.feature.calendar.CalendarGallerySamples
import com.calbevex.iplan.feature.task.PlanSelectionContentView
import com.calbevex.iplan.feature.task.PlanSelectionOption
import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.feature.task.TaskPriority
import com.calbevex.iplan.feature.task.TaskSubtaskItem
import com.calbevex.iplan.feature.task.TodoWeekGridView
import com.calbevex.iplan.feature.task.WeekTaskIndex
import com.calbevex.iplan.feature.task.WeekViewTaskItemView
import com.calbevex.iplan.feature.task.currentWeekStart
import com.calbevex.iplan.feature.todo.DeletePlanDialog
import com.calbevex.iplan.feature.todo.ExecutionTaskList
import com.calbevex.iplan.feature.todo.TaskListProgress
import com.calbevex.iplan.feature.todo.TaskSelectionBar
import com.calbevex.iplan.feature.todo.TodoPlanCard
import com.calbevex.iplan.feature.todo.TodoPlanCardData
import com.calbevex.iplan.feature.todo.TodoPlanStatus
import com.calbevex.iplan.ui.components.AppContextMenuAction
import com.calbevex.iplan.ui.components.AppContextMenuGroup
import com.calbevex.iplan.ui.components.AppContextMenuOption
import com.calbevex.iplan.ui.components.AppContextMenuView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomNavigationBar
import com.calbevex.iplan.ui.components.BottomNavigationItem
import com.calbevex.iplan.ui.components.BottomSheetAction
import com.calbevex.iplan.ui.components.BottomSheetActionView
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.BottomSheetHeight
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CalendarDayIcon
import com.calbevex.iplan.ui.components.CalendarDrawer
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.CenterInputDialog
import com.calbevex.iplan.ui.components.CommonTextTab
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.FloatingTab
import com.calbevex.iplan.ui.components.GradientProgressRing
import com.calbevex.iplan.ui.components.HJSwitchView
import com.calbevex.iplan.ui.components.HighlighterCheckbox
import com.calbevex.iplan.ui.components.IPlanBottomSheet
import com.calbevex.iplan.ui.components.IPlanButtonGroup
import com.calbevex.iplan.ui.components.IPlanCard
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.IPlanFloatingAddButton
import com.calbevex.iplan.ui.components.IPlanFloatingTab
import com.calbevex.iplan.ui.components.IPlanRadioButton
import com.calbevex.iplan.ui.components.IPlanTextField
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.PaperCard
import com.calbevex.iplan.ui.components.PaperFloatingToast
import com.calbevex.iplan.ui.components.PlannerSelectionGroup
import com.calbevex.iplan.ui.components.PlannerSidePanel
import com.calbevex.iplan.ui.components.PopupContainerView
import com.calbevex.iplan.ui.components.SectionTitle
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemTabs
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.TaskRow
import com.calbevex.iplan.ui.components.ToastType
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionMode
import com.calbevex.iplan.ui.components.date.DateSelectionSheet
import com.calbevex.iplan.ui.components.date.DateSelectionView
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Hosts the gallery and every overlay it can open. onPicker takes a picker kind, a title and an
 * initial value. The answer returns later as result, and consumeResult is called once that result
 * has been turned into a message. All state is declared before the early return below, so none of
 * it is forgotten while the long text editor covers the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComponentGallery(onBack: () -> Unit, onPicker: (PickerKind, String, String) -> Unit, result: PickerResult?, consumeResult: () -> Unit) {
    // Several flags are kept twice: the holder as a val, so it can be passed by reference to
    // ComponentGalleryContent, and a delegated var over the same holder for local reads and
    // writes. A write through either is seen by both.
    val actionSheetOpen = rememberSaveable { mutableStateOf(false) }
    var showSheet by actionSheetOpen
    val deleteDialogOpen = rememberSaveable { mutableStateOf(false) }
    var showDialog by deleteDialogOpen
    // Shared by the action sheet's two options and the radio buttons in the second list, so
    // choosing an option in one is reflected in the other.
    var selectedIndex by rememberSaveable { mutableIntStateOf(0) }
    val bottomSheetState = rememberBottomSheetContainerState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Holds the planner ids checked in the side panel, starting with the first sample planner. The
    // toggle below checks membership before adding, so an id never appears twice. Example:
    // starting from the first sample planner, toggling the second sample planner gives a list with
    // both, and toggling the first sample planner then leaves only the second.
    var selectedPlannerIds by rememberSaveable { mutableStateOf(listOf("sample-life")) }
    // Built again on every recomposition. Only the first two arguments are shown in the panel's
    // ids and names here; the numbers are passed through as they stand.
    val planners = listOf(PlannerSummary("sample-life", "生活", 2, 8), PlannerSummary("sample-work", "工作", 1, 6))
    var showPlannerPanel by rememberSaveable { mutableStateOf(true) }
    val inputDialogOpen = rememberSaveable { mutableStateOf(false) }
    var showRenameDialog by inputDialogOpen
    var showBadges by rememberSaveable { mutableStateOf(true) }
    var plannerName by rememberSaveable { mutableStateOf("") }
    var sortMode by rememberSaveable { mutableIntStateOf(0) }
    var groupMode by rememberSaveable { mutableIntStateOf(0) }
    var viewMode by rememberSaveable { mutableIntStateOf(0) }
    // Saved across recreation like the flags above it, but nothing shown on this screen reads or
    // writes it.
    var dragIndex by rememberSaveable { mutableIntStateOf(0) }
    var showAddDialog by rememberSaveable { mutableStateOf(false) }
    var showEditDialog by rememberSaveable { mutableStateOf(false) }
    val sheetOpen = rememberSaveable { mutableStateOf(false) }
    var showDetail by sheetOpen
    var searchText by rememberSaveable { mutableStateOf("") }
    val actionDialogOpen = rememberSaveable { mutableStateOf(false) }
    var showConfirm by actionDialogOpen
    var pendingPlanId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingTaskId by rememberSaveable { mutableStateOf<String?>(null) }
    var showMenu by rememberSaveable { mutableStateOf(false) }
    // Starting text for InlineNotice at the top of the sample list. Every sample reports what it
    // did by replacing this value.
    val messageState = rememberSaveable { mutableStateOf("点击组件可以查看交互效果") }
    var message by messageState
    val longTextEditOpen = rememberSaveable { mutableStateOf(false) }
    var showLongText by longTextEditOpen
    // States of the sample page body (ComponentGalleryContent) that nothing above holds.
    val multiSelectChecked = rememberSaveable { mutableStateOf(true) }
    val singleSelectChecked = rememberSaveable { mutableStateOf(false) }
    val toggleOn = rememberSaveable { mutableStateOf(true) }
    val sentence = rememberSaveable { mutableStateOf("") }
    val dayWeekTab = rememberSaveable { mutableIntStateOf(0) }
    val floatingTab = rememberSaveable { mutableIntStateOf(0) }
    val filterTab = rememberSaveable { mutableIntStateOf(0) }
    val popupOpen = rememberSaveable { mutableStateOf(false) }
    // Uses remember rather than rememberSaveable, so the popup's tab choice is lost when the
    // activity is recreated. It is declared outside the popup's if block, so it survives closing
    // and reopening the popup.
    var selectedPopupTabIndex by remember { mutableIntStateOf(0) }
    val dateSheetOpen = rememberSaveable { mutableStateOf(false) }
    // Two separate list states: this one for the sample list in ComponentGalleryContent and
    // lazyListState for the second list, so each keeps its own scroll position.
    val contentListState = rememberLazyListState()
    // Its value is handed to the editor as initialText and replaced only when the editor confirms,
    // so backing out leaves the previous text unchanged.
    var longText by rememberSaveable { mutableStateOf("这是第一行。\n这是第二行。") }
    val lazyListState = rememberLazyListState()

    // Returning early drops the rest of the screen, including the LaunchedEffect below. A picker
    // result that arrives while the editor is open is therefore handled when the screen returns,
    // because the effect starts again on re-entering composition with the current result.
    if (showLongText) {
        // onBack only clears the flag, while onConfirm stores the edited text first and then
        // clears it.
        LongTextEditScreen(title = "长文本编辑示例", initialText = longText, inputLabel = "输入文字", confirmLabel = "确定", onBack = { showLongText = false }, onConfirm = { longText = it; showLongText = false })
        return
    }

    // Keyed on result, so the effect restarts whenever a different result object arrives. If the
    // caller sets result back to null after consumeResult, the restart finds null and does
    // nothing.
    LaunchedEffect(result) {
        // Writes the message before calling consumeResult, so the text is already set when the
        // caller is told the result has been used.
        result?.let { message = "${it.requestId}：${it.value}"; consumeResult() }
    }

    // Each option records its index and closes the sheet; the selected tick comes from comparing
    // each option with selectedIndex.
    if (showSheet) {
        BottomSheetActionView(
            actions = listOf(
                BottomSheetAction("选项一", subtitle = "演示副标题", selected = selectedIndex == 0) {
                    selectedIndex = 0
                    showSheet = false
                },
                BottomSheetAction("选项二", selected = selectedIndex == 1) {
                    selectedIndex = 1
                    showSheet = false
                },
                BottomSheetAction("取消") { showSheet = false }
            ),
            onDismiss = { showSheet = false }
        )
    }

    // Each of the three outcomes writes its own message and then clears the flag. The flag is
    // shared with the button group's delete action and the AlertDialog sample in the content list.
    if (showDialog) {
        DeletePlanDialog(
            onDeleteSchedule = { message = "示例选择：仅删除安排"; showDialog = false },
            onDeletePlan = { message = "示例选择：删除计划及任务"; showDialog = false },
            onDismiss = { message = "示例选择：取消"; showDialog = false }
        )
    }

    // Wraps the whole page in the planner drawer driven by drawerState. The drawer is opened from
    // the top bar icon here and from a button in the planner selection sample.
    PlannerSidePanel(
        drawerState = drawerState,
        planners = planners,
        selectedIds = selectedPlannerIds.toSet(),
        onToggle = { id -> selectedPlannerIds = if (id in selectedPlannerIds) selectedPlannerIds - id else selectedPlannerIds + id },
        onAdd = { message = "这是组件样本，不会创建业务数据" }
    ) {
    // Layers the top app bar and the page column in one Box. The Column below is padded down by
    // the bar's height, so the two do not overlap.
    Box(Modifier.fillMaxSize()) {
        LargeTopAppBar(
            title = {
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    placeholder = { Text("搜索") },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    shape = RoundedCornerShape(24.dp),
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                )
            },
            navigationIcon = {
                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    // drawerState.open() is a suspend function, so the click launches it in the
                    // remembered coroutine scope.
                    Icon(Icons.Filled.Dashboard, contentDescription = "计划夹")
                }
            },
            actions = {
                Box {
                    // The menu is anchored to this Box, so it drops down from the overflow icon
                    // even when the floating button at the bottom opens it.
                    IconButton(onClick = { showMenu = true }) { Icon(Icons.Filled.MoreVert, "菜单") }
                    // Each item clears showMenu before opening its target. Without that, the saved
                    // flag would still be true after the long text editor returns, and the menu
                    // would reappear expanded.
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        DropdownMenuItem(text = { Text("编辑") }, onClick = { showMenu = false; showLongText = true }, leadingIcon = { Icon(Icons.Filled.Edit, null) })
                        DropdownMenuItem(text = { Text("重命名") }, onClick = { showMenu = false; showRenameDialog = true }, leadingIcon = { Icon(Icons.Filled.Edit, null) })
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface, scrolledContainerColor = MaterialTheme.colorScheme.surface, titleContentColor = MaterialTheme.colorScheme.onSurface),
            modifier = Modifier.fillMaxWidth()
        )
        // The column starts below the large top bar: past the bar's top inset, then its expanded height.
        Column(Modifier.fillMaxSize().windowInsetsPadding(TopAppBarDefaults.windowInsets.only(WindowInsetsSides.Top)).padding(top = TopAppBarDefaults.LargeAppBarExpandedHeight)) {
        // Both this Box and the LazyColumn below are given weight 1, so after the bottom
        // navigation bar takes its measured height, the rest of the column's height is split
        // equally between them.
        Box(Modifier.weight(1f)) {
            // Passes holders, not values, so ComponentGalleryContent writes straight into state
            // owned here. It is a BoxScope extension, which is why it is called inside this Box.
            ComponentGalleryContent(onBack, contentListState, messageState, actionSheetOpen, actionDialogOpen, bottomSheetState, deleteDialogOpen, onPicker, multiSelectChecked, singleSelectChecked, toggleOn, dayWeekTab, sentence, floatingTab, filterTab, scope, drawerState, inputDialogOpen, longTextEditOpen, sheetOpen, popupOpen, dateSheetOpen)
        }
        // A second, independent list of samples with its own scroll state.
        LazyColumn(
            state = lazyListState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { Text("基础单选按钮", style = MaterialTheme.typography.titleMedium) }
            // Both rows read selectedIndex, and the first also writes it; the second is disabled
            // and does nothing when tapped.
            item { Column { IPlanRadioButton(selected = selectedIndex == 0, label = "选项一", description = "演示副标题") { selectedIndex = 0 }; IPlanRadioButton(selected = selectedIndex == 0, label = "禁用选中", enabled = false) {} } }

            item { Text("小部件菜单项", style = MaterialTheme.typography.titleMedium) }
            item { Column { DropdownMenuItem(text = { Text("编辑计划夹") }, onClick = { showLongText = true }, leadingIcon = { Icon(Icons.Rounded.Edit, null) }); DropdownMenuItem(text = { Text("重命名") }, onClick = { showRenameDialog = true }, leadingIcon = { Icon(Icons.AutoMirrored.Rounded.Label, null) }) } }

            item { Text("渐变进度条", style = MaterialTheme.typography.titleMedium) }
            // Shows the ring with a fraction, with a null progress and at a smaller size and
            // stroke width.
            item { Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { GradientProgressRing(Modifier.size(48.dp), progress = .65f, strokeWidth = 4.dp); GradientProgressRing(Modifier.size(48.dp), progress = null, strokeWidth = 4.dp); GradientProgressRing(Modifier.size(32.dp), progress = .33f, strokeWidth = 3.dp) } }

            item { Text("删除计划弹窗", style = MaterialTheme.typography.titleMedium) }
            item { Text("选择删除范围时使用。", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }

            item { Text("日历图标", style = MaterialTheme.typography.titleMedium) }
            // The day numbers cover both one-digit and two-digit values at a fixed 44dp size.
            item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(1, 10, 15, 25, 31).forEach { day -> CalendarDayIcon(day = day, modifier = Modifier.size(44.dp), accentColor = MaterialTheme.colorScheme.primary) } } }

            item { Text("日历抽屉", style = MaterialTheme.typography.titleMedium) }
            // Every date is fixed in code, so the drawer looks the same on any device clock. Its
            // callbacks do nothing, so selecting a date changes no state.
            item { CalendarDrawer(modifier = Modifier.height(440.dp), selectedDate = LocalDate.of(2026, 4, 20), today = LocalDate.of(2026, 4, 21), minDate = LocalDate.of(2026, 1, 1), maxDate = LocalDate.of(2027, 12, 31), onDateSelected = {}, onDismiss = {}) }

        }

        // 底部导航栏
        BottomNavigationBar(
            items = listOf(
                BottomNavigationItem(Icons.Filled.Home, "收件箱"),
                BottomNavigationItem(Icons.Filled.DateRange, "计划"),
                BottomNavigationItem(Icons.Filled.Description, "笔记"),
                BottomNavigationItem(Icons.Filled.List, "统计")
            ),
            selectedIndex = 0,
            onItemClick = {},
            onSearchClick = {}
        )
        } // end Column
        // Aligned to the Box's bottom end and lifted by the navigation bar inset plus fixed
        // padding. It opens the same overflow menu as the top bar icon.
        FloatingActionButton(
            onClick = { showMenu = true },
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(bottom = 108.dp, end = 24.dp).size(56.dp),
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer
        ) { Icon(Icons.Filled.Add, "添加") }
    }
    } // PlannerSidePanel

    // Overlays of the sample page body; each closes by clearing its flag.
    if (showConfirm) {
        // Both actions write their own message before closing, and dismissing closes without
        // changing the message.
        CenterActionDialog(title = "居中弹框示例", actions = listOf(CenterDialogAction("选项一") { message = "居中弹框：选项一"; showConfirm = false }, CenterDialogAction("删除", destructive = true) { message = "居中弹框：删除"; showConfirm = false }), onDismiss = { showConfirm = false })
    }
    // plannerName is not cleared on confirm or dismiss, so the next opening starts with the last
    // text entered.
    if (showRenameDialog) {
        CenterInputDialog(
            title = "输入名称示例",
            value = plannerName,
            placeholder = "输入名称",
            message = null,
            busy = false,
            onValueChange = { plannerName = it },
            onConfirm = {
                message = "名称示例：$plannerName"
                showRenameDialog = false
            },
            onDismiss = { showRenameDialog = false },
        )
    }
    // The remembered data lives inside this if block, so it is forgotten when the sheet closes and
    // each opening starts with fresh range data.
    if (dateSheetOpen.value) {
        val dateSelectionData = remember {
            DateSelectionData().apply {
                mode = DateSelectionMode.DateRange
                title = "范围选择示例"
            }
        }
        // The message shows the start date, or the unselected label when there is none, and
        // appends a dash and the end date only when an end date exists. Example: a start of S with
        // an end of E gives "S — E", and a start with no end shows S alone.
        DateSelectionSheet(
            data = dateSelectionData,
            onConfirmed = { selection ->
                message = "范围示例：${selection.startDate ?: "未选择"}" +
                    (selection.endDate?.let { " — $it" } ?: "")
                true
            },
            onDismissed = { dateSheetOpen.value = false },
        )
    }
    // The popup only reads and writes selectedPopupTabIndex, which is declared outside this block,
    // so the chosen tab is still shown when the popup reopens.
    if (popupOpen.value) {
        PopupContainerView(
            title = "弹层示例",
            onDismiss = { popupOpen.value = false }
        ) {
            SuperItemGroup(modifier = Modifier.padding(horizontal = IPlanDimensions.pageInset)) {
                SuperItemTabs(title = "选项", items = listOf("选项一", "选项二"), selectedIndex = selectedPopupTabIndex, onSelect = { selectedPopupTabIndex = it })
            }
        }
    }
    // The single row writes its message and then closes the sheet by clearing the same flag that
    // onDismiss clears.
    if (showDetail) {
        IPlanBottomSheet(
            title = "更多操作",
            onDismiss = { showDetail = false },
        ) {
            SuperItemGroup {
                SuperItemRow(
                    title = "查看详情",
                    type = SuperItemType.RightTextWithArrow(
                        onClick = {
                            message = "查看详情示例"
                            showDetail = false
                        },
                    ),
                )
            }
        }
    }
    // The plan selection sample fills this state's sheet.
    BottomSheetContainerView(
        state = bottomSheetState,
        background = LocalAppPreferences.current.paperColor.color
    )
}

// Gallery page body: the top bar and the lazy list of component samples.
@Composable
internal fun BoxScope.ComponentGalleryContent(
    onBack: () -> Unit,
    listState: LazyListState,
    message: MutableState<String>,
    actionSheetOpen: MutableState<Boolean>,
    actionDialogOpen: MutableState<Boolean>,
    planSheetState: BottomSheetContainerState,
    deleteDialogOpen: MutableState<Boolean>,
    onPick: (PickerKind, String, String) -> Unit,
    multiSelectChecked: MutableState<Boolean>,
    singleSelectChecked: MutableState<Boolean>,
    toggleOn: MutableState<Boolean>,
    dayWeekTab: MutableIntState,
    sentence: MutableState<String>,
    floatingTab: MutableIntState,
    filterTab: MutableIntState,
    scope: CoroutineScope,
    drawerState: DrawerState,
    inputDialogOpen: MutableState<Boolean>,
    longTextEditOpen: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    popupOpen: MutableState<Boolean>,
    dateSheetOpen: MutableState<Boolean>,
) {
    // pageWindowInsets pads the page for the window insets, and the top bar takes its natural
    // height above the list.
    Column(modifier = Modifier.fillMaxSize().pageWindowInsets(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        CommonTopBar("组件展示", onBack, subtitle = "类名 · 组件 · 交互状态")
        // weight(1f) lets the list take all height left under the top bar. imePadding keeps text
        // fields in the list above the soft keyboard.
        LazyColumn(
            modifier = Modifier.weight(1f).imePadding(),
            state = listState,
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Item zero of the list, so this feedback is visible only while the list is scrolled
            // near the start.
            item {
                InlineNotice(message.value)
            }
            // The button only sets the shared flag; ComponentGallery composes the sheet when it
            // reads that flag.
            item { ComponentSample(title = "BottomSheetActionView", subtitle = "操作列表 · 副标题 · 单选勾选") {
                TextButton({ actionSheetOpen.value = true }) { Text("打开") }
            } }
            item { ComponentSample(title = "CenterActionDialog", subtitle = "居中弹框 · 左对齐操作列表") {
                TextButton({ actionDialogOpen.value = true }) { Text("打开") }
            } }
            item { ComponentSample(title = "PlanSelectionContentView", subtitle = "归属计划选择 · 固定高度列表 · 点选回传") {
                TextButton({
                    // show is called first, then the message is set. Choosing a plan later
                    // overwrites it with the chosen id through onPlanChosen.
                    showPlanSelectionSheet(planSheetState, message)
                    message.value = "打开了归属计划选择"
                }) { Text("打开") }
            } }
            item { ComponentSample(title = "CommonTopBar", subtitle = "标题、返回、独立动作与溢出") {
                // The back arrow and the single action each write their own message, so neither
                // one navigates.
                CommonTopBar(title = "页面标题", onBack = { message.value = "点击了返回示例" }, actions = listOf(ButtonAction("保存", AppIcon.Check) { message.value = "点击了确认示例" }))
            } }
            item { ComponentSample(title = "IPlanButtonGroup", subtitle = "40dp 单元 · 两槽位上限 · 更多菜单") {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The delete action does not write a message; it opens the same delete dialog
                    // flag that ComponentGallery watches.
                    IPlanButtonGroup(listOf(
                        ButtonAction("新增", AppIcon.Add) { message.value = "新增操作" },
                        ButtonAction("调整", AppIcon.Adjust) { message.value = "调整操作" },
                        ButtonAction("删除", AppIcon.Trash, destructive = true) { deleteDialogOpen.value = true },
                    ))
                    // A group with a single disabled action and an empty callback, shown next to
                    // the full group.
                    IPlanButtonGroup(listOf(ButtonAction("禁用", AppIcon.Check, enabled = false) {}))
                }
            } }
            item { ComponentSample(title = "IPlanFloatingAddButton", subtitle = "48dp 悬浮新增") {
                IPlanFloatingAddButton({ message.value = "点击了悬浮新增" })
            } }
            item { ComponentSample(title = "SuperItemRow / SuperItemType", subtitle = "明确类型 · 文字与箭头 · 颜色 · 勾选 · 开关 · 选项 · 自定义") {
                SuperItemGroup {
                    SuperItemRow("文字右值", SuperItemType.RightText("右侧 regular"))
                    ItemDivider()
                    SuperItemRow("文字与箭头", SuperItemType.RightTextWithArrow("查看详情") { message.value = "点击了文字行" })
                    ItemDivider()
                    SuperItemRow("颜色", SuperItemType.Color(IPlanColors.accent))
                    ItemDivider()
                    // The drawn color and the initial value sent to the picker are the same RGB,
                    // with full alpha on the drawn color. The picker's answer returns through
                    // result and ends up in the message.
                    SuperItemRow("颜色与箭头", SuperItemType.ColorWithArrow(Color(0xFF43B244)) { onPick(PickerKind.Color, "颜色", "#43B244") })
                    ItemDivider()
                    // multiSelectChecked is also bound to the highlighter checkboxes, TaskRow,
                    // WeekViewTaskItemView and the week grid, so changing it here changes all of
                    // those.
                    SuperItemRow("多选勾选项", SuperItemType.Checkbox(multiSelectChecked.value, { multiSelectChecked.value = it }, SuperItemType.Checkbox.Mode.Multiple))
                    ItemDivider()
                    SuperItemRow("单选勾选项", SuperItemType.Checkbox(singleSelectChecked.value, { singleSelectChecked.value = it }, SuperItemType.Checkbox.Mode.Single))
                    ItemDivider()
                    // toggleOn is shared with the first HJSwitchView below, so the two controls
                    // always show the same state.
                    SuperItemRow("开关项", SuperItemType.Toggle(toggleOn.value, { toggleOn.value = it }))
                    ItemDivider()
                    // The initial value sent to the time picker matches the duration shown on the
                    // row's label.
                    SuperItemRow("时间选择", SuperItemType.RightTextWithArrow("25 分钟") { onPick(PickerKind.Time, "时间", "00:25") })
                    ItemDivider()
                    SuperItemRow("分段项", SuperItemType.Tabs(listOf("日", "周"), dayWeekTab.intValue, { dayWeekTab.intValue = it }))
                    ItemDivider()
                    SuperItemRow("自定义", SuperItemType.Custom { TextButton({ message.value = "点击了自定义操作" }) { Text("操作") } })
                    ItemDivider()
                    // The disabled rows get empty callbacks and fixed values, so their appearance
                    // never changes.
                    SuperItemRow("禁用开关", SuperItemType.Toggle(false, {}), enabled = false)
                    ItemDivider()
                    SuperItemRow("禁用箭头", SuperItemType.RightTextWithArrow("保留箭头") {}, enabled = false)
                }
            } }
            item { ComponentSample(title = "HJSwitchView", subtitle = "ON/OFF、自定义轨道、禁用状态") {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    // The second switch is fixed off and disabled, for comparison with the live
                    // one.
                    HJSwitchView(checked = toggleOn.value, onCheckedChange = { toggleOn.value = it })
                    HJSwitchView(checked = false, onCheckedChange = {}, enabled = false)
                }
            } }
            item { ComponentSample(title = "HighlighterCheckbox", subtitle = "原始笔刷框体、勾选笔触；选中、未选、禁用和优先级颜色") {
                // rememberSaveable inside a lazy item keeps the chosen priority when the item is
                // scrolled away and composed again.
                var selectedPriority by rememberSaveable { mutableIntStateOf(0) }
                Row {
                    HighlighterCheckbox(checked = multiSelectChecked.value, onCheckedChange = { multiSelectChecked.value = it })
                    // Shows the inverse of the shared flag and writes back the inverse of its new
                    // value, so it always stays opposite to the first checkbox.
                    HighlighterCheckbox(checked = !multiSelectChecked.value, onCheckedChange = { multiSelectChecked.value = !it })
                    HighlighterCheckbox(checked = true, enabled = false, onCheckedChange = {})
                }
                // Tab titles come from TaskPriority.entries in order, so selectedPriority is an
                // index into that same list, as used for the tint below.
                SuperItemTabs("优先级", TaskPriority.entries.map { it.title }, selectedPriority, { selectedPriority = it })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("主任务")
                    // The two tinted checkboxes share the flag and the tint, so they differ only
                    // in the label beside them.
                    HighlighterCheckbox(
                        checked = multiSelectChecked.value,
                        onCheckedChange = { multiSelectChecked.value = it },
                        tint = TaskPriority.entries[selectedPriority].color,
                    )
                    Text("子任务")
                    HighlighterCheckbox(
                        checked = multiSelectChecked.value,
                        onCheckedChange = { multiSelectChecked.value = it },
                        tint = TaskPriority.entries[selectedPriority].color,
                    )
                }
            } }
            item { ComponentSample(title = "IPlanTextField", subtitle = "输入与多行表单") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both fields edit the same sentence state, so typing in either one updates
                    // the other.
                    IPlanTextField(value = sentence.value, onValueChange = { sentence.value = it }, placeholder = "写下一句话")
                    IPlanTextField(value = sentence.value, onValueChange = { sentence.value = it }, placeholder = "补充说明", multiline = true)
                }
            } }
            item { ComponentSample(title = "IPlanFloatingTab", subtitle = "48dp 图标标签栏，激活底板") {
                // Every tab is copied with the same icon canvas size before being passed on.
                val tabs = listOf(FloatingTab("周", AppIcon.TodoWeek), FloatingTab("日历", AppIcon.TodoMonth), FloatingTab("计划", AppIcon.TodoPlanList), FloatingTab("收集箱", AppIcon.TodoInbox)).map { it.copy(iconCanvasSide = IPlanDimensions.todoTabIconCanvasSide) }
                IPlanFloatingTab(tabs = tabs, selectedIndex = floatingTab.intValue, onSelected = { floatingTab.intValue = it })
            } }
            item { ComponentSample(title = "CommonTextTab / IPlanChip", subtitle = "文字标签与筛选项") {
                val tabs = listOf("全部", "进行中", "已完成")
                // Clamps the saved index to the last of the three tabs; for example, a saved 5 is
                // shown as 2. Lower values pass through unchanged.
                CommonTextTab(titles = tabs, selectedIndex = filterTab.intValue.coerceAtMost(2), onSelected = { filterTab.intValue = it })
            } }
            item { ComponentSample(title = "TaskRow", subtitle = "共享勾选与任务信息布局") {
                SuperItemGroup { TaskRow(title = "读完今天的一小节", subtitle = "生活 · 今天", checked = multiSelectChecked.value, onCheckedChange = { multiSelectChecked.value = it }, onClick = { message.value = "点击了任务详情" }) }
            } }
            item { ComponentSample(title = "PlannerSelectionCell / PlannerSelectionGroup", subtitle = "两行统计摘要、连续分组和圆形多选标记") {
                // A local selection for this sample only, with its own ids, separate from the side
                // panel's selection in ComponentGallery. The toggle checks membership first, so
                // ids never repeat.
                val selectedPlannerIds = rememberSaveable {
                    mutableStateOf(listOf("生活"))
                }
                val plannerSummaries = listOf(PlannerSummary("生活", "生活", 2, 8), PlannerSummary("工作", "工作", 1, 6))
                PlannerSelectionGroup(
                    planners = plannerSummaries,
                    selectedIds = selectedPlannerIds.value.toSet(),
                    onToggle = { id ->
                        selectedPlannerIds.value = if (id in selectedPlannerIds.value) selectedPlannerIds.value - id else selectedPlannerIds.value + id
                    },
                )
                // Opens the same drawer as the top bar icon, through the scope and drawer state
                // passed down from ComponentGallery.
                TextButton(onClick = {
                    scope.launch { drawerState.open() }
                }) { Text("侧边栏任务清单折叠") }
            } }
            item { ComponentSample(title = "TodoPlanCard / TodoPlanStatus", subtitle = "五种状态 · 日期摘要 · 任务数量 · 长按菜单入口") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    TodoPlanStatus.entries.forEach { status ->
                        val entity = LocalEntity("task_list", buildJsonObject {
                            put("uuid", "sample-plan-${status.name}")
                            put("name", "为生活留一点空白")
                        })
                        val summary = when (status) {
                            TodoPlanStatus.Completed -> "耗时 7 天，完成 12 项任务"
                            TodoPlanStatus.Overdue -> "已逾期 2 天，还剩 3 项"
                            TodoPlanStatus.Ongoing -> "还剩 5 天，已完成 40%"
                            TodoPlanStatus.Future -> "3 天后开始"
                            TodoPlanStatus.Unscheduled -> "已收集 8 项任务"
                        }
                        // The dates and counts text are the same for every card; only the status
                        // and the summary change.
                        TodoPlanCard(
                            data = TodoPlanCardData(
                                entity,
                                null,
                                status,
                                summary,
                                "11月10日 - 11月16日 · 持续7天",
                                "已完成 2 · 还剩 3",
                                IPlanColors.accent,
                            ),
                            onClick = { message.value = "打开计划示例" },
                            onLongClick = { message.value = "长按计划：重命名、调整计划、删除" },
                        )
                    }
                }
            } }
            item {
                ComponentSample(
                    title = "ExecutionTaskList / TaskItemView",
                    subtitle = "分组折叠 · 子任务 · 完成动画 · 侧滑 · 长按多选",
                ) {
                    // Plain remember inside a lazy item, so task edits can be lost when the item
                    // is scrolled far enough away to be disposed. The dated tasks take their start
                    // from the device date each time the list is built.
                    val items = remember {
                        mutableStateOf(
                            listOf(
                                TaskItem(
                                    id = "sample-overdue",
                                    title = "处理逾期的小事",
                                    start = LocalDate.now().minusDays(1).toString(),
                                ),
                                TaskItem(
                                    id = "sample-today",
                                    title = "准备下一次项目讨论，把议题、时间和需要提前阅读的材料发给参与者",
                                    priority = TaskPriority.Important,
                                    start = LocalDate.now().toString(),
                                    subtasks = listOf(TaskSubtaskItem(id = "sample-child", title = "整理讨论提纲")),
                                ),
                                TaskItem(
                                    id = "sample-pending",
                                    title = "暂时没有日期的想法",
                                ),
                                TaskItem(
                                    id = "sample-completed",
                                    title = "已经完成的一步",
                                    finished = true,
                                ),
                            )
                        )
                    }
                    // Selection state is local to this sample; the list receives the set and the
                    // mode but changes them only through the callbacks.
                    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
                    var selectionMode by remember { mutableStateOf(false) }
                    // All callbacks rebuild items.value as a new list rather than mutating it, so
                    // each change triggers recomposition. The finish toggle matches only top-level
                    // ids. The subtask toggle scans every item's subtasks. Delete removes by id.
                    // The reschedule callback sets start to today for every id in the given
                    // collection.
                    ExecutionTaskList(
                        items.value,
                        "gallery",
                        selectionMode,
                        selectedIds.value,
                        { false },
                        { message.value = "点击任务示例" },
                        { id ->
                            items.value = items.value.map { if (it.id == id) it.copy(finished = !it.finished) else it }
                        },
                        { id ->
                            items.value = items.value.map { item ->
                                item.copy(subtasks = item.subtasks.map { if (it.id == id) it.copy(finished = !it.finished) else it })
                            }
                        },
                        { id ->
                            selectionMode = true
                            // Adding to a set ignores an id that is already selected, so a second
                            // long press on the same task changes nothing.
                            selectedIds.value = selectedIds.value + id
                        },
                        { id ->
                            selectedIds.value = if (id in selectedIds.value) selectedIds.value - id
                            else selectedIds.value + id
                        },
                        { id -> items.value = items.value.filterNot { it.id == id } },
                        { ids -> items.value = items.value.map { if (it.id in ids) it.copy(start = LocalDate.now().toString()) else it } },
                        Modifier.fillMaxWidth().height(420.dp),
                        12.dp,
                    )
                    // The exit button appears only in selection mode and clears both the mode and
                    // the selected ids together.
                    if (selectionMode) {
                        TextButton(
                            onClick = {
                                selectionMode = false
                                selectedIds.value = emptySet()
                            },
                        ) { Text("退出选择") }
                    }
                }
            }
            item {
                ComponentSample(
                    title = "TaskListProgress / HighlighterProgress",
                    subtitle = "原始荧光笔纹理 · 按天分段 · 轮换任务建议",
                ) {
                    // The plan runs from two days before today to five days after, each at local
                    // midnight as epoch seconds in the system time zone. Example: today is D, so
                    // start_at is D-2 at 00:00, end_at is D+5 at 00:00, and today falls inside the
                    // 7-day span.
                    val today = java.time.LocalDate.now()
                    TaskListProgress(
                        tasks = listOf(TaskItem(title = "示例任务")),
                        plan = LocalEntity("plan", buildJsonObject {
                            put("start_at", today.minusDays(2).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond())
                            put("end_at", today.plusDays(5).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond())
                        }),
                        onClick = { message.value = "进度区域切换已完成筛选示例" },
                    )
                }
            }
            item { ComponentSample(title = "CenterInputDialog", subtitle = "居中输入卡片 · 蓝色确认按钮 · 键盘避让") {
                // Opens the same rename dialog that the top bar menu opens, through the shared
                // flag.
                TextButton({ inputDialogOpen.value = true }) { Text("打开") }
            } }
            item { ComponentSample(title = "LongTextEditScreen", subtitle = "多行输入 · 确认或放弃草稿") {
                // Sets the flag that makes ComponentGallery return early and show the editor in
                // place of the whole screen.
                TextButton({ longTextEditOpen.value = true }) { Text("打开") }
            } }
            item { ComponentSample(title = "TaskSelectionBar", subtitle = "统一白色卡片 · 六个操作单元 · 无选择时禁用") {
                // The first callback switches the count between 0 and 3, and the last resets it to
                // 0. The second argument is true only when the count is 3, so it follows the first
                // callback's state.
                var selectedCount by remember { mutableIntStateOf(0) }
                TaskSelectionBar(
                    selectedCount,
                    selectedCount == 3,
                    true,
                    false,
                    { selectedCount = if (selectedCount == 3) 0 else 3 },
                    { message.value = "移动示例" },
                    { message.value = "优先级：${it.title}" },
                    { message.value = "安排示例" },
                    { message.value = "删除示例" },
                    { selectedCount = 0 },
                )
            } }
            item { ComponentSample(title = "PlanCalendarView / PlanEditContentView / bottomPanelShadow / PlanDateWheelRow / CalendarSettingsPanel", subtitle = "连续周行 · 双指缩放 · 长按编辑 · 日期滚轮 · 拖动范围（独立演示数据）") {
                // The calendar samples bring their own data; the only link to this screen is that
                // their toasts become the shared message.
                CalendarGallerySamples(onToast = { message.value = it })
            } }
            item { ComponentSample(title = "MonthCalendar", subtitle = "月份切换、日期网格与点击") {
                // Each day tapped is written into the message through the day value's string form.
                MonthCalendar(onDay = { message.value = "选中了 $it" })
            } }
            item { ComponentSample(title = "WeekViewTaskItemView", subtitle = "透明底、优先级颜色、独立 checkbox 与完成删除线") {
                // The task's finished flag follows multiSelectChecked, and the toggle callback
                // flips that flag, so checking this row also changes every other sample bound to
                // it.
                WeekViewTaskItemView(
                    TaskItem(
                        title = "准备下一次项目讨论",
                        priority = TaskPriority.Both,
                        finished = multiSelectChecked.value,
                    ),
                    false,
                    { multiSelectChecked.value = !multiSelectChecked.value },
                    { message.value = "打开任务详情示例" },
                    Modifier.height(30.dp),
                )
            } }
            item { ComponentSample(title = "TodoWeekGridView", subtitle = "待安排加七天，两列四行与虚线分隔") {
                // A single task, with null passed as the planner selection and the grid starting
                // on the current week. Move and more callbacks do nothing, and toggling only flips
                // the shared flag.
                TodoWeekGridView(
                    weekIndex = WeekTaskIndex(listOf(TaskItem(title = "准备下一次项目讨论", finished = multiSelectChecked.value))),
                    selectedPlannerIds = null,
                    weekStart = currentWeekStart(),
                    onTap = { message.value = "打开任务详情示例" },
                    onToggle = { multiSelectChecked.value = !multiSelectChecked.value },
                    onAddTask = {},
                    onMove = { _, _ -> },
                    onOpenMore = { _, _ -> },
                )
            } }
            item { ComponentSample(title = "SuperItemTabs", subtitle = "同行滚动选项，36dp 激活框与禁用态") {
                IPlanCard {
                    // floatingTab also drives IPlanFloatingTab above, so choosing a priority here
                    // moves that tab bar's selection as well.
                    SuperItemTabs("优先级", TaskPriority.entries.map { it.title }, floatingTab.intValue, { floatingTab.intValue = it })
                    ItemDivider()
                    SuperItemTabs("结束日期", listOf("无", "选择"), selectedIndex = 0, onSelect = {}, enabled = false)
                }
            } }
            item { ComponentSample(title = "NoteListCard", subtitle = "列表与网格") {
                // One entry is drawn in both styles. The grid card sits in a 150dp-wide Box, so it
                // is shown at a fixed narrow width.
                val note = NoteListEntry("preview", "记下一些小事", "周末出门散步。", null, null, 0xFFFDE8L, 0.0, 0.0)
                NoteListCard(note = note, style = NoteListDisplayStyle.List, time = "修改于 昨天", onClick = { message.value = "点击了笔记卡片" })
                Box(Modifier.width(150.dp)) {
                    NoteListCard(note = note, style = NoteListDisplayStyle.Grid, time = "修改于 昨天", onClick = { message.value = "点击了笔记卡片" })
                }
            } }
            item { ComponentSample(title = "AnniversaryCard", subtitle = "纪念日主题卡片") {
                // The card has no state; tapping it only writes the message.
                AnniversaryCard("下一次出发", null, "还有 24 天", theme = AnniversaryTheme.Sunrise, onClick = { message.value = "点击了纪念日" })
            } }
            item { ComponentSample(title = "IPlanBottomSheet", subtitle = "底部操作面板") {
                // Sets the flag that ComponentGallery reads to show IPlanBottomSheet.
                TextButton({ sheetOpen.value = true }) { Text("打开") }
            } }
            item { ComponentSample(title = "AppContextMenuView", subtitle = "分组动作 · 单选 · 多选") {
                // Menu state is local to this item; the list selection starts on the list view
                // option, and the content selection starts with one option.
                var menuOpen by remember { mutableStateOf(false) }
                var selectedView by remember { mutableStateOf("list") }
                var selectedContent by remember { mutableStateOf(setOf("time")) }
                Box {
                    TextButton({ menuOpen = true }) { Text("打开") }
                    // The menu is composed only while open. Only onDismiss closes it, so choosing
                    // options in the selection groups leaves it open.
                    if (menuOpen) {
                        AppContextMenuView(
                            groups = listOf(
                                AppContextMenuGroup.SingleSelection(
                                    items = listOf(
                                        AppContextMenuOption("list", "列表", AppIcon.List),
                                        AppContextMenuOption("grid", "网格", AppIcon.Grid),
                                    ),
                                    selectedId = selectedView,
                                    name = "显示方式",
                                    onSelect = { selectedView = it },
                                ),
                                AppContextMenuGroup.MultiSelection(
                                    items = listOf(
                                        AppContextMenuOption("time", "时间"),
                                        AppContextMenuOption("category", "分类"),
                                        AppContextMenuOption("summary", "摘要", null, "禁用示例", false),
                                    ),
                                    selectedIds = selectedContent,
                                    name = "显示内容",
                                    onSelectionChange = { selectedContent = it },
                                ),
                                AppContextMenuGroup.Action(
                                    items = listOf(
                                        AppContextMenuAction(
                                            title = "调整计划",
                                            icon = AppIcon.Calendar,
                                            subtitle = "修改开始和结束日期",
                                            onClick = { message.value = "菜单示例：调整计划" },
                                        ),
                                        AppContextMenuAction(
                                            title = "完成",
                                            onClick = { message.value = "菜单示例：完成" },
                                        ),
                                    ),
                                ),
                            ),
                            onDismiss = { menuOpen = false },
                        )
                    }
                }
            } }
            item { ComponentSample(title = "PopupContainerView", subtitle = "左上角关闭、居中标题与自定义内容") {
                TextButton({ popupOpen.value = true }) { Text("打开") }
            } }
            item { ComponentSample(title = "DateSelectionView", subtitle = "独立嵌入 · 连续周行 · 单日选择") {
                // Remembered in the item, so the embedded selector keeps its data while the item
                // stays composed.
                val data = remember {
                    DateSelectionData().apply {
                        title = "单日选择示例"
                    }
                }
                // The callback writes the chosen start date, or the unselected label when there is
                // none, and returns true. Cancelling writes its own message.
                DateSelectionView(
                    data = data,
                    onConfirmed = {
                        message.value = "单日示例：${it.startDate ?: "未选择"}"
                        true
                    },
                    onCancelled = { message.value = "取消单日示例，不修改业务数据" },
                )
            } }
            item { ComponentSample(title = "DateSelectionSheet / DateSelectionView", subtitle = "iOS 底部面板 · 范围拖选 · 边缘滚动") {
                // Opens the range sheet that ComponentGallery composes while dateSheetOpen is
                // true.
                TextButton({ dateSheetOpen.value = true }) { Text("选择日期") }
            } }
            item { ComponentSample(title = "PickerScreen", subtitle = "日期、范围、时间、时区及业务选择") {
                SuperItemGroup {
                    // Ten kinds, with a divider added only when index is above zero, so ten rows
                    // are separated by nine dividers. Each row opens its picker with the kind's
                    // title and an empty initial value.
                    listOf(PickerKind.Date, PickerKind.DateRange, PickerKind.Time, PickerKind.TimeZone, PickerKind.Color, PickerKind.Icon, PickerKind.Planner, PickerKind.TaskList, PickerKind.Category, PickerKind.Weekdays).forEachIndexed { index, kind ->
                        if (index > 0) {
                            ItemDivider()
                        }
                        SuperItemRow(kind.title, SuperItemType.RightTextWithArrow(onClick = { onPick(kind, kind.title, "") }))
                    }
                }
            } }
            item { ComponentSample(title = "AlertDialog", subtitle = "危险动作需要明确确认") {
                // Opens the same delete dialog flag used by the button group's delete action.
                TextButton({ deleteDialogOpen.value = true }) { Text("打开") }
            } }
        }
    }
}

// This file shows one part of the ComponentGallery top-level functions: the plan selection
// sheet, the week task section and the small state helpers they use.
// Listed members used here, declared in other parts of the file:
// private fun getSampleEnabled(state: MutableState<Boolean>): Boolean
// private fun setSampleEnabled(state: MutableState<Boolean>, value: Boolean)
// private fun setStatus(state: MutableState<String>, value: String)
private fun getSampleEnabled(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes go to the holder, so every composable that reads the same holder sees the new value on
 * its next recomposition.
 */
private fun setSampleEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setStatus(state: MutableState<String>, value: String) { state.value = value }

/**
 * A plain function rather than a composable: it hands state.show a composable content lambda, and
 * BottomSheetContainerView in ComponentGallery draws it later. The sheet has a fixed 360dp height,
 * and the options list is rebuilt each time the content recomposes.
 */
private fun showPlanSelectionSheet(state: BottomSheetContainerState, message: MutableState<String>) {
    state.show(
        title = "选择计划",
        height = BottomSheetHeight.Fixed(360.dp),
        content = { enabled ->
            val options = listOf(
                PlanSelectionOption(id = "sample-reading", title = "阅读计划", unfinishedCount = 5, completedCount = 2),
                PlanSelectionOption(id = "sample-travel", title = "旅行准备", unfinishedCount = 3, completedCount = 4),
            )
            val onSelect = remember(message, state) {
                {
                        // Remembered on message and state, so the sheet content keeps the
                        // same callback across recompositions.
                        id: String -> onPlanChosen(state, message, id)
                }
            }
            PlanSelectionContentView(
                options = options,
                enabled = enabled,
                onSelected = onSelect,
            )
        },
    )
}

/**
 * The message is written before the sheet is dismissed, so the choice is already recorded when the
 * sheet starts to close.
 */
private fun onPlanChosen(state: BottomSheetContainerState, message: MutableState<String>, id: String) {
    setStatus(message, "已选择演示计划：$id")
    state.dismiss()
}

/**
 * Reads through intValue, the primitive accessor of MutableIntState, so no Int is boxed.
 */
private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readStringList(state: MutableState<List<String>>): List<String> = state.value

/**
 * DrawerState.open suspends until the drawer animation completes, so it has to run inside a
 * coroutine launched in the given scope.
 */
private fun launchDrawerAction(scope: CoroutineScope, state: DrawerState) {
    scope.launch { state.open() }
}

private fun readTaskList(state: MutableState<List<TaskItem>>): List<TaskItem> = state.value

private fun readStringSet(state: MutableState<Set<String>>): Set<String> = state.value

private fun readSampleEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeSampleEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A self-contained week grid sample: the tasks come from the sample flag, and every callback
 * writes the status message or flips the flag.
 */
@Composable
private fun TodoWeekSection(status: MutableState<String>, sampleEnabled: MutableState<Boolean>) {
    // This list is rebuilt on every recomposition. The second task spans the week's first two
    // days only while the sample flag is on.
    val weekTasks = listOf(
        TaskItem(title = "一个待安排的想法"),
        TaskItem(
            title = "本周的重要事项",
            priority = TaskPriority.Important,
            start = currentWeekStart().toString(),
            end = if (getSampleEnabled(sampleEnabled)) currentWeekStart().plusDays(1).toString() else null,
        ),
    )
    // remember compares the new list with the previous key, so WeekTaskIndex is built again only
    // when the list is not equal to the last one.
    val weekIndex = remember(weekTasks) { WeekTaskIndex(weekTasks) }
    // Computed on each recomposition from the current date, so the grid follows the week in which
    // it is recomposed.
    val weekStart = currentWeekStart()
    // Keyed on the status holder, so the same lambda instance is reused for as long as the same
    // holder is passed in.
    val onTap = remember(status) {
        { _: String -> setStatus(status, "点击了任务") }
    }
    // Toggling flips the sample flag, which changes the second task, so the grid switches
    // between both versions.
    val onToggle = remember(sampleEnabled) {
        { _: String -> setSampleEnabled(sampleEnabled, !getSampleEnabled(sampleEnabled)) }
    }
    // A null plan date is shown with the unscheduled label; any other value is appended as it is.
    val onAddTask = remember(status) {
        { planDate: String? -> setStatus(status, "新建任务：" + (planDate ?: "待安排")) }
    }
    // Only the target date is reported. The dragged task's id is ignored, so no task actually
    // moves.
    val onMove = remember(status) {
        { _: String, planDate: String? -> setStatus(status, "拖放预览：" + (planDate ?: "待安排")) }
    }
    val onOpenMore = remember(status) {
        { _: String?, _: String -> setStatus(status, "打开更多任务") }
    }
    // Held at a fixed 500dp height, so the grid does not depend on the height of its parent.
    TodoWeekGridView(
        weekIndex,
        null,
        weekStart,
        onTap = onTap,
        onToggle = onToggle,
        onAddTask = onAddTask,
        onMove = onMove,
        onOpenMore = onOpenMore,
        modifier = Modifier.fillMaxWidth().height(500.dp),
    )
}

/**
 * Returns the current count without writing anything.
 */
private fun readCount(state: MutableIntState): Int = state.intValue

private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getStringState(state: MutableState<String>): String = state.value

private fun getSetState(state: MutableState<Set<String>>): Set<String> = state.value

// Opens the picker for the given kind; the time zone picker starts with a preset zone.
private fun invokePickerKind(function: (PickerKind, String, String) -> Unit, kind: PickerKind) {
    // The title passed to the picker is always the kind's own title.
    function(kind, kind.title, if (kind == PickerKind.TimeZone) "Asia/Shanghai" else "")
}

/**
 * Shared frame for each sample: a monospace title, a secondary-colored subtitle, then the content,
 * spaced 10dp apart.
 */
@Composable
private fun ComponentSample(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = subtitle,
            style = MaterialTheme.typography.labelMedium,
            color = IPlanColors.secondary,
        )
        // The content is placed last in the column, so every sample's controls appear under its
        // heading.
        content()
    }
}

/**
 * Writes the new value through intValue, so nothing is boxed.
 */
private fun setIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setStringListState(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setStringState(state: MutableState<String>, value: String) { state.value = value }

private fun setNestedIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setNestedStringListState(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setTaskListState(state: MutableState<List<TaskItem>>, value: List<TaskItem>) { state.value = value }

private fun setSetState(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

private fun setInnerIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setNestedStringState(state: MutableState<String>, value: String) { state.value = value }

private fun setNestedSetState(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

private fun setLevelState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setStepState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setSlotState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setRowState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setNameState(state: MutableState<String>, value: String) { state.value = value }

private fun setDescriptionState(state: MutableState<String>, value: String) { state.value = value }

private fun setLocationState(state: MutableState<String>, value: String) { state.value = value }

private fun setCodeState(state: MutableState<String>, value: String) { state.value = value }

private fun setLabelState(state: MutableState<String>, value: String) { state.value = value }

// Accessors that read and write the gallery's remembered state holders.

private fun flag1(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each setter replaces the whole value, so readers of the holder recompose with the new flag.
 */
private fun setFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag2(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the count through intValue and changes nothing.
 */
private fun count1(state: MutableIntState): Int = state.intValue

private fun items1(state: MutableState<List<String>>): List<String> = state.value

private fun flag3(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag4(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag5(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the current string held by the state.
 */
private fun text1(state: MutableState<String>): String = state.value

private fun count2(state: MutableIntState): Int = state.intValue

private fun count3(state: MutableIntState): Int = state.intValue

private fun count4(state: MutableIntState): Int = state.intValue

private fun count5(state: MutableIntState): Int = state.intValue

private fun flag6(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag7(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag8(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun text2(state: MutableState<String>): String = state.value

private fun flag9(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun text3(state: MutableState<String>): String = state.value

private fun text4(state: MutableState<String>): String = state.value

private fun flag10(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun text5(state: MutableState<String>): String = state.value

private fun flag11(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun text6(state: MutableState<String>): String = state.value

/**
 * Supplies empty callbacks and a null result, so the LaunchedEffect finds no result and the
 * preview starts on the default message.
 */
@Preview(showBackground = true)
@Composable
private fun ComponentGalleryPreview() {
    ComponentGallery(onBack = {}, onPicker = { _, _, _ -> }, result = null, consumeResult = {})
}
