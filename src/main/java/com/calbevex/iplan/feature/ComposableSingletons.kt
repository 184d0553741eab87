/*
 * Holds composable lambdas created once as object properties, so every use shares one instance.
 * Each shows a fixed Chinese label or an empty-state message.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calbevex.iplan.ui.components.EmptyState

// Shared static composable lambdas used by the local entity editor.
internal object ComposableSingletons {
    /**
     * The ColumnScope receiver lets this fill a column-shaped slot. It shows a
     * content-missing-or-deleted title with a hint to return to the list.
     */
    val emptyStateContent: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            "内容不存在或已删除",
            "返回列表重新选择。"
        )
    }
    /**
     * The RowScope receivers here fit row-shaped slots such as button content.
     */
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
    val deleteTargetLabel: @Composable RowScope.() -> Unit = {
        Text("删除目标")
    }
    val noSelectLabel: @Composable RowScope.() -> Unit = {
        Text("不选择")
    }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    /**
     * Has no receiver, so it fits slots that take a plain composable.
     */
    val discardUnsavedQuestion: @Composable () -> Unit = {
        Text("放弃未保存的修改？")
    }
    val keepEditingLabel: @Composable RowScope.() -> Unit = {
        Text("继续编辑")
    }
    val discardLabel: @Composable RowScope.() -> Unit = {
        Text("放弃")
    }
    val checkInputText: @Composable () -> Unit = {
        Text("请检查输入")
    }
    val gotItLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }
}
