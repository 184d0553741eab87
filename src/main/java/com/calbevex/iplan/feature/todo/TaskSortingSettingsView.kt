/*
 * Renders a scrollable panel where the user picks automatic or manual task sorting and, for
 * automatic sorting, the creation-time direction. The panel holds no state of its own: it reads
 * the given TaskSorting and reports each change through its callbacks. A short hint line below the
 * controls changes with the current mode and with whether editing is allowed.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemTabs
import com.calbevex.iplan.ui.components.ItemDivider

@Composable
internal fun TaskSortingSettingsView(
    sorting: TaskSorting,
    editable: Boolean,
    busy: Boolean,
    onChange: (TaskSorting, Boolean) -> Unit,
    onRequestManualSorting: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = IPlanDimensions.pageInset),
        verticalArrangement = Arrangement.spacedBy(IPlanDimensions.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        SuperItemGroup {
            // Tab index 1 means manual. Picking it only calls onRequestManualSorting, so the
            // caller decides whether to switch. Picking 0 while manual calls onChange with manual
            // cleared. Picking the current tab does nothing.
            SuperItemTabs(
                "排序",
                listOf("自动排序", "手动排序"),
                if (sorting.manual) 1 else 0,
                onSelect = { index ->
                    val manual = index == 1
                    if (manual && !sorting.manual) onRequestManualSorting()
                    if (index == 0 && sorting.manual) onChange(sorting.copy(manual = false), false)
                },
                enabled = editable && !busy,
            )
            // The direction tabs appear only for editable automatic sorting, so their enabled flag
            // needs to check busy alone.
            if (editable && !sorting.manual) {
                ItemDivider()
                SuperItemTabs(
                    "按创建时间",
                    listOf("最早在前", "最新在前"),
                    if (sorting.oldestFirst) 0 else 1,
                    onSelect = { index ->
                        val oldestFirst = index == 0
                        if (sorting.oldestFirst != oldestFirst) onChange(sorting.copy(oldestFirst = oldestFirst), false)
                    },
                    enabled = !busy,
                )
            }
        }
        // Manual mode is checked first, so its drag hint shows even when editing is not allowed.
        Text(
            when {
                sorting.manual -> "长按任务前的勾选框进入多选，按住任务标题并拖动调整顺序。"
                !editable -> "任务先按优先级排序，再按创建时间排序。\n选择单个计划本后可以修改排序。"
                else -> "任务先按优先级排序，再按创建时间排序。"
            },
            color = TodoListMetrics.textSub,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
