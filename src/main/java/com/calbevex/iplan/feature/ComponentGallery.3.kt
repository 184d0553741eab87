package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.CenterInputDialog
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.PaperCard
import com.calbevex.iplan.ui.components.PaperFloatingToast
import com.calbevex.iplan.ui.components.PopupContainerView
import com.calbevex.iplan.ui.components.SectionTitle
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemTabs
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.IPlanBottomSheet
import com.calbevex.iplan.ui.components.ToastType
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionMode
import com.calbevex.iplan.ui.components.date.DateSelectionSheet

import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun ComponentGallery(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All overlay flags and demo values are hoisted to this level. The dialogs and sheets below
    // are emitted after PaperBackground and outside the Scaffold, and they read and write the same
    // state the list rows use.
    var nameInput by remember { mutableStateOf("Lumen") }
    var message by remember { mutableStateOf("点击组件后在这里查看交互回调") }
    var showNameDialog by remember { mutableStateOf(false) }
    var selectedStartDate by remember { mutableStateOf<String?>(null) }
    var selectedEndDate by remember { mutableStateOf<String?>(null) }
    var showDateSheet by remember { mutableStateOf(false) }
    var showMoreSheet by remember { mutableStateOf(false) }
    var showPopup by remember { mutableStateOf(false) }
    // The height is a plain Int in dp, not a Dp value.
    val controlGroupSheetState = rememberBottomSheetContainerState(largeContainerHeightDp = 500)
    var showConfirmDialog by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // The tab index is held here rather than inside the popup block, so the chosen tab survives
    // closing and reopening the popup.
    var selectedPopupTabIndex by remember { mutableIntStateOf(0) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    PaperBackground(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text("组件演示") },
                    navigationIcon = {
                        TextButton(onClick = onBack) {
                            Text("返回")
                        }
                    },
                )
            },
            
        ) { paddingValues ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                state = listState,
                contentPadding = PaddingValues(horizontal = IPlanDimensions.pageInset, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Stable keys let LazyColumn keep each item's identity and state across
                // recomposition and scrolling.
                item(key = "intro") {
                    PaperCard(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = "这是独立的开发预览页，可展示基础组件、表单组件和图标资源。",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = "点击样例项后查看最近一次交互消息。",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                item(key = "interaction-nav") {
                    SectionTitle(
                        title = "交互演示",
                        subtitle = "选择其中一个入口开始体验。",
                    )
                }

                item(key = "interaction-actions") {
                    SuperItemGroup(modifier = Modifier.fillMaxWidth()) {
                        SuperItemRow(
                            title = "输入弹窗示例",
                            subtitle = "点击后弹出居中输入框，保存后写入示例名称。",
                            type = SuperItemType.RightTextWithArrow(
                                text = "打开",
                                onClick = { showNameDialog = true },
                            ),
                        )
                        ItemDivider()
                        SuperItemRow(
                            title = "日期范围示例",
                            subtitle = "使用 DateSelectionSheet 选择开始与结束日，体现范围选择组件的完整交互。",
                            type = SuperItemType.RightTextWithArrow(
                                text = "${selectedStartDate ?: "未选择"}" +
                                    (selectedEndDate?.let { " — $it" } ?: ""),
                                onClick = { showDateSheet = true },
                            ),
                        )
                        ItemDivider()
                        SuperItemRow(
                            title = "激活态演示",
                            subtitle = "启用 SuperItem 激活态，点击后短暂高亮并执行写入回调。",
                            type = SuperItemType.RightTextWithArrow(
                                text = "演示",
                                onClick = {
                                    message = "已演示可激活 SuperItem 的激活态"
                                },
                            ),
                        )
                        ItemDivider()
                        SuperItemRow(
                            title = "滚动到底",
                            subtitle = "内容足够多时快速跳到页面底部。",
                            type = SuperItemType.RightTextWithArrow(
                                text = "跳转",
                                onClick = {
                                    coroutineScope.launch {
                                        // The list declares only four items, so index 999 is past
                                        // the end. The request is meant to land at the last item
                                        // (the feedback card) rather than at a specific row.
                                        listState.animateScrollToItem(999)
                                    }
                                },
                            ),
                        )
                        ItemDivider()
                        SuperItemRow(
                            title = "抽屉示例",
                            subtitle = "从左侧打开自定义抽屉，包含可滚动选项列表与「更多」分区。",
                            type = SuperItemType.RightTextWithArrow(
                                text = "打开",
                                onClick = {
                                    coroutineScope.launch {
                                        drawerState.open()
                                    }
                                },
                            ),
                        )
                        ItemDivider()
                        SuperItemRow(
                            title = "控制分组演示",
                            subtitle = "使用与 IPlanBottomSheet 相同尺寸的容器，打开带分组项的 ControlGroup。",
                            type = SuperItemType.RightTextWithArrow(
                                text = "打开",
                                onClick = { controlGroupSheetState.controlGroupVisible = true },
                            ),
                        )
                        ItemDivider()
                        SuperItemRow(
                            title = "更多操作",
                            subtitle = "打开 IPlanBottomSheet 演示带 SuperItem 的弹层写法。",
                            type = SuperItemType.RightTextWithArrow(
                                text = "展开",
                                onClick = { showMoreSheet = true },
                            ),
                        )
                        ItemDivider()
                        SuperItemRow(
                            title = "弹层示例",
                            subtitle = "打开底部弹层示例，展示弹层容器title的完整交互。",
                            type = SuperItemType.RightTextWithArrow(
                                text = "打开",
                                onClick = { 
                                    showPopup = true 
                                },
                            ),
                        )
                        ItemDivider()
                        SuperItemRow(
                            title = "对话框示例",
                            subtitle = "先体验轻量确认流，为后续 AlertDialog 封装保留入口。",
                            type = SuperItemType.RightTextWithArrow(
                                text = "确认",
                                onClick = {
                                    showConfirmDialog = true
                                },
                            ),
                            isLast = true,
                        )
                    }
                }

                // This is the last item in the list, which makes it the card the scroll-to-bottom
                // row ends on. It always uses the Error style, whatever the message says.
                item(key = "interaction-feedback") {
                    PaperFloatingToast(
                        toastType = ToastType.Error,
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        textColor = Color.DarkGray
                    )
                }
            }
        }
    }

    if (showNameDialog) {
        // The name is captured once, when the dialog enters composition, and used as the starting
        // text. Later onConfirm calls update nameInput but not this default.
        val defaultName = nameInput
        CenterInputDialog(
            title = "输入名称示例",
            defaultValue = defaultName,
            placeholder = "输入名称",
            null,
            false,
            onConfirm = { newText ->
                nameInput = newText
            },
            onSave = {
                message = "名称示例：$nameInput"
                showNameDialog = false
            },
            onClose = { showNameDialog = false },
        )
    }
    if (showDateSheet) {
        // This remember has no keys, so the data is built once per visit to the sheet. Because it
        // sits inside `if (showDateSheet)`, closing the sheet drops it from composition. Reopening
        // then rebuilds it from the latest selectedStartDate and selectedEndDate.
        val dateSelectionData = remember {
            DateSelectionData().apply {
                mode = DateSelectionMode.DateRange
                title = "范围选择示例"
                // LocalDate.parse only accepts ISO-8601 dates. That works here because the stored
                // strings come from LocalDate.toString in onConfirm below. Any other text in these
                // fields would throw DateTimeParseException.
                startDate = selectedStartDate?.let { LocalDate.parse(it) }
                endDate = selectedEndDate?.let { LocalDate.parse(it) }
            }
        }
        // onConfirm stores the range and writes the message but does not clear showDateSheet. The
        // sheet leaves composition only through onDismiss.
        DateSelectionSheet(
            data = dateSelectionData,
            onConfirm = { selection ->
                selectedStartDate = selection.startDate?.toString()
                selectedEndDate = selection.endDate?.toString()
                message = "范围示例：${selectedStartDate ?: "未选择"}" +
                    (selectedEndDate?.let { " — $it" } ?: "")
                true
            },
            onDismiss = { showDateSheet = false },
        )
    }
    if (showPopup) {
        PopupContainerView(
            title = "弹层示例",
            onClose = { showPopup = false }
        ) {
            SuperItemGroup(modifier = Modifier.padding(horizontal = IPlanDimensions.pageInset)) {
                // Selection is hoisted. The tabs show selectedPopupTabIndex and change only when
                // onSelect writes it back.
                SuperItemTabs(title = "选项", options = listOf("选项一", "选项二"), selectedIndex = selectedPopupTabIndex, onSelect = { selectedPopupTabIndex = it })
            }
        }
    }
    if (showMoreSheet) {
        IPlanBottomSheet(
            title = "更多操作",
            onClose = { showMoreSheet = false },
        ) {
            SuperItemGroup {
                SuperItemRow(
                    title = "查看详情",
                    type = SuperItemType.RightTextWithArrow(
                        onClick = {
                            message = "查看详情示例"
                            showMoreSheet = false
                        },
                    ),
                )
                ItemDivider()
                SuperItemRow(
                    title = "取消",
                    type = SuperItemType.RightTextWithArrow(
                        onClick = { showMoreSheet = false },
                    ),
                )
            }
        }
    }
    // The sheet view stays in composition at all times. Its visibility comes from
    // controlGroupSheetState.controlGroupVisible, which the control group row sets, instead of
    // from an if block like the other overlays.
    BottomSheetContainerView(
        state = controlGroupSheetState,
        darkBackgroundColor = LocalAppPreferences.current.paperColor.color
    )
    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            title = { Text("确认示例") },
            text = { Text("这里是一个简单的确认弹窗占位，用来承接后续更复杂的 AlertDialog 体系。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirmDialog = false
                        message = "已确认示例操作，没有删除数据"
                    },
                ) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text("取消")
                }
            },
        )
    }
}



@Preview(showBackground = true)
@Composable
private fun ComponentGalleryPreview() {
    ComponentGallery(onBack = {})
}
