/*
 * Renders a toolbar of batch actions on selected tasks: toggle select-all, move, set priority,
 * schedule, delete and leave selection. TaskSelectionBar works out each button's enabled state
 * from count, canMove and busy, and passes taps to the caller's callbacks without holding task
 * data. The priority dropdown's open flag is the only state kept here. Every button is drawn by
 * SelectionBarButton, which stacks an icon or the selection count above a one-line label.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.calbevex.iplan.feature.task.TaskPriority
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanCard
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun TaskSelectionBar(
    count: Int,
    allSelected: Boolean,
    canMove: Boolean,
    busy: Boolean,
    onSelectAll: () -> Unit,
    onMove: () -> Unit,
    onPriority: (TaskPriority) -> Unit,
    onSchedule: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    selectedPriorities: Set<TaskPriority> = emptySet(),
    priorityName: (TaskPriority) -> String = { it.title }
) {
    // Survives recomposition so the dropdown stays open until an item is picked or it is
    // dismissed.
    var menuOpen by remember { mutableStateOf(false) }
    IPlanCard(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(TodoListMetrics.toolbarHeight)
                .padding(TodoListMetrics.toolbarInset),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Passing a null icon makes this button show the count in place of an icon, and its
            // label flips with allSelected; it stays usable at zero so select-all still works with
            // nothing chosen.
            SelectionBarButton(
                if (allSelected) "取消全选" else "全选",
                null, !busy, onSelectAll, count, Modifier.weight(1f)
            )
            // Needs a selection, canMove and no busy operation, so with count 0 it is dimmed even
            // when canMove is true.
            SelectionBarButton(
                "移动", AppIcon.BatchMove, count > 0 && canMove && !busy, onMove,
                modifier = Modifier.weight(1f)
            )
            // The Box gives the dropdown an anchor at this button's position while sharing the
            // row's equal weight.
            Box(Modifier.weight(1f)) {
                SelectionBarButton(
                    "优先级", AppIcon.BatchPriority, count > 0 && !busy,
                    { menuOpen = true }
                )
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    // Items follow each priority's sort value, not declaration order. The check
                    // mark appears only when the selection's priorities are exactly one value:
                    // {HIGH} checks HIGH, while {HIGH, LOW} or an empty set checks nothing.
                    TaskPriority.entries.sortedBy { it.sort }.forEach { priority ->
                        DropdownMenuItem(
                            text = { Text(priorityName(priority), color = priority.color) },
                            onClick = {
                                menuOpen = false
                                onPriority(priority)
                            },
                            trailingIcon = if (selectedPriorities == setOf(priority)) {
                                {
                                    IPlanIcon(
                                        AppIcon.Check,
                                        "已选中",
                                        Modifier.size(IPlanDimensions.iconSide),
                                        priority.color
                                    )
                                }
                            } else null
                        )
                    }
                }
            }
            SelectionBarButton(
                "安排", AppIcon.BatchSchedule, count > 0 && !busy, onSchedule,
                modifier = Modifier.weight(1f)
            )
            SelectionBarButton(
                "删除", AppIcon.BatchDelete, count > 0 && !busy, onDelete,
                modifier = Modifier.weight(1f)
            )
            SelectionBarButton(
                "取消", AppIcon.Close, !busy, onCancel, modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Fills the row height with a top-centred column: a fixed-height icon slot, then the label.
 */
@Composable
private fun SelectionBarButton(
    title: String,
    icon: AppIcon?,
    enabled: Boolean,
    onClick: () -> Unit,
    count: Int = 0,
    modifier: Modifier = Modifier
) {
    // The colour is picked by icon identity, so only the delete button is red.
    val color = if (icon == AppIcon.BatchDelete) IPlanColors.red else IPlanColors.ink
    Box(
        modifier.fillMaxHeight()
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else .35f),
        contentAlignment = Alignment.TopCenter
    ) {
        Box(
            Modifier.fillMaxWidth()
                .padding(top = TodoListMetrics.toolbarIconTop)
                .height(TodoListMetrics.toolbarIconHeight),
            contentAlignment = Alignment.Center
        ) {
            // Without an icon the slot shows count, which defaults to 0 when the caller omits it.
            if (icon == null) Text(
                count.toString(),
                color = color,
                fontSize = TodoListMetrics.selectedCountSize,
                fontWeight = FontWeight.SemiBold
            ) else {
                IPlanIcon(icon, title, Modifier.fillMaxSize(), color)
            }
        }
        // The label is kept to one unwrapped line and cut with an ellipsis, so narrow equal-width
        // slots keep the same height.
        Text(
            title, color = color,
            fontSize = TodoListMetrics.toolbarLabelSize,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.padding(top = TodoListMetrics.toolbarLabelTop)
        )
    }
}
