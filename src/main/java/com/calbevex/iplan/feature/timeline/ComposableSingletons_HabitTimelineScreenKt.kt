/*
 * Holds fixed composable UI snippets for the habit timeline screen as stored lambda values, so
 * each is created once and the same instance is reused.
 */
package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calbevex.iplan.ui.components.EmptyState

@Suppress("unused")
object `ComposableSingletons$HabitTimelineScreenKt` {
    /**
     * Column content showing an empty state: no interval to backfill, and a hint to return to the
     * timeline.
     */
    internal val `lambda$_492453189`: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            "没有可补录的区间",
            "请返回时间线查看记录。"
        )
    }

    /**
     * RowScope receivers fit row-shaped slots; this one shows a Cancel label.
     */
    internal val `lambda$_516761332`: @Composable RowScope.() -> Unit = {
        Text(
            "取消"
        )
    }

    internal val `lambda$_282878629`: @Composable RowScope.() -> Unit = {
        Text(
            "保存"
        )
    }

    internal val `lambda$1710360250`: @Composable RowScope.() -> Unit = {
        Text(
            "关闭"
        )
    }

    /**
     * Takes no receiver, so it fits a plain composable slot; shows a select-habit label.
     */
    internal val `lambda$_2450175`: @Composable () -> Unit = {
        Text(
            "选择习惯"
        )
    }

    /**
     * Overwrite-and-save label; its wording pairs with the overwrite-existing-focus question in
     * the last lambda.
     */
    internal val `lambda$_866225060`: @Composable RowScope.() -> Unit = {
        Text(
            "覆盖并保存"
        )
    }

    internal val `lambda$_652607974`: @Composable RowScope.() -> Unit = {
        Text(
            "取消"
        )
    }

    internal val `lambda$_777496075`: @Composable () -> Unit = {
        Text("覆盖已有专注？")
    }
}
