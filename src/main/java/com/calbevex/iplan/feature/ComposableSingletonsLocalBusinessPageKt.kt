/*
 * Holds Compose lambdas that each draw one fixed Text, kept as single instances on this object so
 * the same reference is reused wherever a label or message is passed.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsLocalBusinessPageKt {
    /**
     * The RowScope receiver means these labels can only be invoked where a RowScope is in scope,
     * such as a Material3 button's content slot.
     */
    internal val newPlanBookLabel: @Composable RowScope.() -> Unit = { Text(text = "新建计划本") }

    internal val newTaskListLabel: @Composable RowScope.() -> Unit = { Text(text = "新建任务列表") }

    internal val newTaskLabel: @Composable RowScope.() -> Unit = { Text(text = "新建任务") }

    internal val editListLabel: @Composable RowScope.() -> Unit = { Text(text = "编辑列表") }

    internal val editPlanTimeLabel: @Composable RowScope.() -> Unit = { Text(text = "编辑计划时间") }

    internal val newRecordLabel: @Composable RowScope.() -> Unit = { Text(text = "新建记录") }

    internal val addGoalLabel: @Composable RowScope.() -> Unit = { Text(text = "新增目标") }

    internal val editGoalLabel: @Composable RowScope.() -> Unit = { Text(text = "编辑目标") }

    /**
     * Has no RowScope receiver, unlike its neighbours, so it fits a plain composable slot.
     */
    internal val deleteConfirmationMessage: @Composable () -> Unit = { Text(text = "将删除此内容及关联子内容。账号空间中的删除会在同步后更新到云端，此操作无法撤销。") }

    internal val deleteLabel: @Composable RowScope.() -> Unit = { Text(text = "删除") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }
}
