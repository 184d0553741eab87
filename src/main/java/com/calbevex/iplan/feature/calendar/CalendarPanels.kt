/*
 * Shows the calendar display settings in a bottom sheet that opens and closes as `visible`
 * changes. The sheet has a root page and two single-choice pages pushed on top of it. The root
 * page has four data toggles and two rows that open the choice pages. Every edit is sent out as a
 * full `CalendarOptions` copy through `onChange`. The sheet therefore shows whatever options the
 * caller passes back in, and never keeps its own copy.
 */
package com.calbevex.iplan.feature.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import com.calbevex.iplan.ui.theme.IPlanColors

/**
 *「日历设置」底部面板：由 [visible] 驱动 [BottomSheetContainerView] 的显示与关闭，
 * 根面板列出数据层勾选项（开关）与任务配色 / 已完成归属日期两组选项，后者点击后通过 sheet.push 下钻一层。
 */
@Composable
fun CalendarSettingsPanel(
    visible: Boolean,
    options: CalendarOptions,
    background: Color,
    onChange: (CalendarOptions) -> Unit,
    onDismissed: () -> Unit
) {
    // Remembered container state holds the page stack, so `show`, `push`, `pop` and `dismiss` from
    // the effect and the callbacks act on one sheet.
    val sheet = rememberBottomSheetContainerState()
    // [show] 只在 visible 变化时调一次，回调却要捕获最新的 options / onChange，
    // 否则根面板里的开关会拿到首次显示时的旧值。
    val latestOptions by rememberUpdatedState(options)
    val latestOnChange by rememberUpdatedState(onChange)
    // Keyed on `visible`, so the block runs again only when the flag flips: true opens the root
    // page, false dismisses the sheet.
    LaunchedEffect(visible) {
        if (visible) {
            // The container calls this page lambda with a Boolean, which is passed on as
            // `enabled`; pushed pages get their own value the same way.
            sheet.show(title = "显示设置") {
                // `latestOptions` is read when the page composes, so toggling a switch recomposes
                // the root page with the options the caller passes back.
                CalendarSettingsContent(
                    options = latestOptions,
                    enabled = it,
                    onChange = { latestOnChange(it) },
                    onOpenTaskColors = {
                        sheet.push("任务配色") { enabled ->
                            CalendarSettingChoices(
                                choices = listOf(false to "优先级颜色", true to "计划颜色"),
                                selection = latestOptions.planColors,
                                enabled = enabled,
                                onSelect = {
                                    latestOnChange(latestOptions.copy(planColors = it))
                                    sheet.pop()
                                }
                            )
                        }
                    },
                    onOpenCompletedDate = {
                        sheet.push("已完成任务归属日期") { enabled ->
                            CalendarSettingChoices(
                                choices = listOf(false to "完成日期", true to "计划日期"),
                                selection = latestOptions.completedOnPlan,
                                enabled = enabled,
                                onSelect = {
                                    latestOnChange(latestOptions.copy(completedOnPlan = it))
                                    sheet.pop()
                                },
                                hint = "没有计划日期的已完成任务，仍按完成日期显示。"
                            )
                        }
                    }
                )
            }
        } else {
            sheet.dismiss()
        }
    }
    BottomSheetContainerView(sheet, false, background = background, onDismissed = onDismissed)
}

/** 根面板：显示数据（四个开关） + 两条下钻入口；点两条入口会 push 一层。 */
@Composable
private fun CalendarSettingsContent(
    options: CalendarOptions,
    enabled: Boolean,
    onChange: (CalendarOptions) -> Unit,
    onOpenTaskColors: () -> Unit,
    onOpenCompletedDate: () -> Unit
) = CalendarSettingsBody {
    // Each toggle's callback is remembered under `options` and `onChange`, so it is rebuilt
    // whenever the options change. It copies only its own field. For example, with completed=true
    // and notes=false, switching notes on sends completed=true and notes=true.
    SuperItemGroup {
        SuperItemRow(
            title = "已完成任务",
            type = SuperItemType.Toggle(options.completed, remember(options, onChange) {
                { on: Boolean -> onChange(options.copy(completed = on)) }
            }),
            enabled = enabled
        )
        ItemDivider()
        SuperItemRow(
            title = "未完成任务",
            type = SuperItemType.Toggle(options.planned, remember(options, onChange) {
                { on: Boolean -> onChange(options.copy(planned = on)) }
            }),
            enabled = enabled
        )
        ItemDivider()
        SuperItemRow(
            title = "笔记",
            type = SuperItemType.Toggle(options.notes, remember(options, onChange) {
                { on: Boolean -> onChange(options.copy(notes = on)) }
            }),
            enabled = enabled
        )
        ItemDivider()
        SuperItemRow(
            title = "纪念日",
            type = SuperItemType.Toggle(options.anniversaries, remember(options, onChange) {
                { on: Boolean -> onChange(options.copy(anniversaries = on)) }
            }),
            enabled = enabled
        )
    }
    // The row label matches the choice list pushed for task colors: `planColors` true shows the
    // plan-color label, false shows the priority-color label.
    SuperItemGroup {
        SuperItemRow(
            title = "任务配色",
            type = SuperItemType.RightTextWithArrow(
                text = if (options.planColors) "计划颜色" else "优先级颜色",
                onClick = onOpenTaskColors
            ),
            enabled = enabled
        )
    }
    // 归属日期只决定“已完成任务”放在哪一天，仅在显示已完成时有意义。
    if (options.completed) {
        // When this row is hidden, `completedOnPlan` itself is left as it was, so turning
        // completed tasks back on shows the earlier choice.
        SuperItemGroup {
            SuperItemRow(
                title = "已完成任务归属日期",
                type = SuperItemType.RightTextWithArrow(
                    text = if (options.completedOnPlan) "计划日期" else "完成日期",
                    onClick = onOpenCompletedDate
                ),
                enabled = enabled
            )
        }
    }
}

/** 下钻层：单选一组布尔选项；[hint] 非空时在组下追加一行说明。 */
@Composable
private fun CalendarSettingChoices(
    choices: List<Pair<Boolean, String>>,
    selection: Boolean,
    enabled: Boolean,
    onSelect: (Boolean) -> Unit,
    hint: String? = null
) = CalendarSettingsBody {
    SuperItemGroup {
        // The divider goes only between rows, so the two-item lists used here get exactly one
        // divider.
        choices.forEachIndexed { index, (value, label) ->
            if (index > 0) ItemDivider()
            SuperItemRow(
                title = label,
                type = SuperItemType.Checkbox(selection == value, remember(value, onSelect) {
                    {
                        // Sends the row's value even when it is already selected, so tapping the
                        // checked row still calls `onChange` and pops the page.
                        onSelect(
                            value
                        )
                    }
                }),
                enabled = enabled
            )
        }
    }
    // Only the completed-date page passes a hint. The task-color page leaves it null, so no text
    // row is added there.
    if (hint != null) {
        Text(
            text = hint,
            color = IPlanColors.secondary,
            fontSize = CalendarPanelMetrics.hintSize
        )
    }
}

/** 设置页通用容器：可纵向滚动、统一内边距与分组间距的列。 */
@Composable
private fun CalendarSettingsBody(
    content: @Composable ColumnScope.() -> Unit
) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(
            horizontal = CalendarPanelMetrics.pageInset,
            vertical = CalendarPanelMetrics.panelInset
        ),
    verticalArrangement = Arrangement.spacedBy(CalendarPanelMetrics.groupGap),
    horizontalAlignment = Alignment.Start,
    content = content
)
