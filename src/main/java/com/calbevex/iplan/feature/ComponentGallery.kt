package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.PickerKind
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.PlannerSummary
import com.calbevex.iplan.feature.todo.DeletePlanDialog
import com.calbevex.iplan.ui.components.BottomNavigationBar
import com.calbevex.iplan.ui.components.BottomNavigationItem
import com.calbevex.iplan.ui.components.BottomSheetAction
import com.calbevex.iplan.ui.components.BottomSheetActionView
import com.calbevex.iplan.ui.components.CalendarDayIcon
import com.calbevex.iplan.ui.components.CalendarDrawer
import com.calbevex.iplan.ui.components.GradientProgressRing
import com.calbevex.iplan.ui.components.IPlanRadioButton
import com.calbevex.iplan.ui.components.PlannerSidePanel
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import java.time.LocalDate
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComponentGallery(onBack: () -> Unit, onPicker: (PickerKind, String, String) -> Unit, result: PickerResult?, consumeResult: () -> Unit) {
    var showSheet by rememberSaveable { mutableStateOf(false) }
    var showDialog by rememberSaveable { mutableStateOf(false) }
    var selectedIndex by rememberSaveable { mutableIntStateOf(0) }
    val bottomSheetState = rememberBottomSheetContainerState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Kept as a list so rememberSaveable can store it. The panel receives it as a set further
    // down.
    var selectedPlannerIds by rememberSaveable { mutableStateOf(listOf("sample-life")) }
    // Rebuilt on every composition rather than remembered. Its first id must match the default in
    // selectedPlannerIds for the sample to start with one planner ticked.
    val planners = listOf(PlannerSummary("sample-life", "生活", 2, 8), PlannerSummary("sample-work", "工作", 1, 6))
    var showPlannerPanel by rememberSaveable { mutableStateOf(true) }
    var showRenameDialog by rememberSaveable { mutableStateOf(false) }
    var showBadges by rememberSaveable { mutableStateOf(true) }
    var plannerName by rememberSaveable { mutableStateOf("") }
    var sortMode by rememberSaveable { mutableIntStateOf(0) }
    var groupMode by rememberSaveable { mutableIntStateOf(0) }
    var viewMode by rememberSaveable { mutableIntStateOf(0) }
    var dragIndex by rememberSaveable { mutableIntStateOf(0) }
    var showAddDialog by rememberSaveable { mutableStateOf(false) }
    var showEditDialog by rememberSaveable { mutableStateOf(false) }
    var showDetail by rememberSaveable { mutableStateOf(false) }
    var searchText by rememberSaveable { mutableStateOf("") }
    var showConfirm by rememberSaveable { mutableStateOf(false) }
    var pendingPlanId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingTaskId by rememberSaveable { mutableStateOf<String?>(null) }
    var showMenu by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("点击组件可以查看交互效果") }
    var showLongText by rememberSaveable { mutableStateOf(false) }
    var longText by rememberSaveable { mutableStateOf("这是第一行。\n这是第二行。") }
    val lazyListState = rememberLazyListState()

    // The editor replaces the whole screen. All state is declared above this return, so it
    // survives while the editor is open. The result effect below leaves composition and runs again
    // with the current result on return.
    if (showLongText) {
        LongTextEditScreen(title = "长文本编辑示例", value = longText, placeholder = "输入文字", confirmText = "确定", onDismiss = { showLongText = false }, onConfirm = { longText = it; showLongText = false })
        return
    }

    // Keyed on result, so it runs once per new picker result. A null result is skipped.
    // consumeResult runs after the message is copied, so the same result is not shown twice.
    LaunchedEffect(result) {
        result?.let { message = "${it.requestId}：${it.value}"; consumeResult() }
    }

    if (showSheet) {
        BottomSheetActionView(
            actions = listOf(
                BottomSheetAction("选项一", subtitle = "演示副标题", selected = selectedIndex == 0) {
                    // Shares selectedIndex with the radio buttons in the list, so both show the
                    // same choice.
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

    if (showDialog) {
        DeletePlanDialog(
            onDeleteTasks = { message = "示例选择：仅删除安排"; showDialog = false },
            onDeleteAll = { message = "示例选择：删除计划及任务"; showDialog = false },
            onDismiss = { message = "示例选择：取消"; showDialog = false }
        )
    }

    // Toggling removes an id that is already selected and adds one that is not.
    PlannerSidePanel(
        drawerState = drawerState,
        planners = planners,
        selectedPlanIds = selectedPlannerIds.toSet(),
        onToggle = { id -> selectedPlannerIds = if (id in selectedPlannerIds) selectedPlannerIds - id else selectedPlannerIds + id },
        onHelpClick = { message = "这是组件样本，不会创建业务数据" }
    ) {
    // A Box lets the floating button sit over the column, aligned to its bottom end.
    Box(Modifier.fillMaxSize()) {
        // Opening the drawer is a suspend call, so the navigation icon launches it in the
        // remembered scope.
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
                    Icon(Icons.Filled.Dashboard, contentDescription = "计划夹")
                }
            },
            actions = {
                Box {
                    // The menu is anchored to this Box. The floating button also sets showMenu, so
                    // the menu opens here and not beside that button.
                    IconButton(onClick = { showMenu = true }) { Icon(Icons.Filled.MoreVert, "菜单") }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // The menu is closed first. showMenu is saved, so the menu would otherwise
                        // reappear when the editor closes.
                        DropdownMenuItem(text = { Text("编辑") }, onClick = { showMenu = false; showLongText = true }, leadingIcon = { Icon(Icons.Filled.Edit, null) })
                        DropdownMenuItem(text = { Text("重命名") }, onClick = { showMenu = false; showRenameDialog = true }, leadingIcon = { Icon(Icons.Filled.Edit, null) })
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface, scrolledContainerColor = MaterialTheme.colorScheme.surface, titleContentColor = MaterialTheme.colorScheme.onSurface),
            modifier = Modifier.fillMaxWidth()
        )
        Column(Modifier.fillMaxSize().padding(top = 0.dp)) {
        // weight(1f) gives the list only the height left over, which keeps the bottom navigation
        // bar on screen.
        LazyColumn(
            state = lazyListState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { Text("基础单选按钮", style = MaterialTheme.typography.titleMedium) }
            // The disabled button mirrors the first one's selection and ignores clicks.
            item { Column { IPlanRadioButton(selected = selectedIndex == 0, label = "选项一", description = "演示副标题") { selectedIndex = 0 }; IPlanRadioButton(selected = selectedIndex == 0, label = "禁用选中", enabled = false) {} } }

            item { Text("小部件菜单项", style = MaterialTheme.typography.titleMedium) }
            // The outcome of the picker comes back through result and is shown by the effect
            // above.
            item { Column { DropdownMenuItem(text = { Text("编辑计划夹") }, onClick = { showLongText = true }, leadingIcon = { Icon(Icons.Rounded.Edit, null) }); DropdownMenuItem(text = { Text("重命名") }, onClick = { showRenameDialog = true }, leadingIcon = { Icon(Icons.AutoMirrored.Rounded.Label, null) }); DropdownMenuItem(text = { Text("导入 ICS") }, onClick = { onPicker(PickerKind.IMPORT_ICS, "demo_import", "application/octet-stream") }, leadingIcon = { Icon(Icons.Rounded.Download, null) }) } }

            item { Text("渐变进度条", style = MaterialTheme.typography.titleMedium) }
            item { Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { GradientProgressRing(Modifier.size(48.dp), progress = .65f, strokeWidth = 4.dp); GradientProgressRing(Modifier.size(48.dp), progress = null, strokeWidth = 4.dp); GradientProgressRing(Modifier.size(32.dp), progress = .33f, strokeWidth = 3.dp) } }

            item { Text("删除计划弹窗", style = MaterialTheme.typography.titleMedium) }
            item { Text("选择删除范围时使用。", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }

            item { Text("日历图标", style = MaterialTheme.typography.titleMedium) }
            // The days cover both one-digit and two-digit numbers, up to 31.
            item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(1, 10, 15, 25, 31).forEach { day -> CalendarDayIcon(day = day, modifier = Modifier.size(44.dp), accentColor = MaterialTheme.colorScheme.primary) } } }

            item { Text("日历抽屉", style = MaterialTheme.typography.titleMedium) }
            // Lazy list items are measured with unbounded height, so the drawer needs a fixed
            // height. Fixed dates keep the sample independent of the real day. The selected date
            // is one day before today, and both fall inside the min and max range.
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
        // navigationBarsPadding applies the system inset first. The extra 108dp then lifts the
        // button above the bottom navigation bar.
        FloatingActionButton(
            onClick = { showMenu = true },
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(bottom = 108.dp, end = 24.dp).size(56.dp),
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer
        ) { Icon(Icons.Filled.Add, "添加") }
    }
    } // PlannerSidePanel

}
