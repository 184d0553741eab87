/*
 * Keeps fixed composable lambdas for a plan editor's dialogs and empty state, each built once at
 * top level so every caller and recomposition reuses the same instance. Texts are inline literals,
 * not string resources, so they stay the same in every locale.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.calbevex.iplan.ui.components.EmptyState

internal val discardUnsavedPlanTitle: @Composable () -> Unit =
    { Text("放弃未保存的计划？") }

internal val checkInputTitle: @Composable () -> Unit =
    { Text("\u8bf7\u68c0\u67e5\u8f93\u5165") }

/**
 * The ColumnScope receiver lets this run only inside column-scoped slot content.
 */
internal val deletedPlanEmptyState: @Composable ColumnScope.() -> Unit =
    { EmptyState(title = "\u8ba1\u5212\u5df2\u5220\u9664", message = "\u8fd4\u56de\u5217\u8868\u67e5\u770b\u5176\u4ed6\u5185\u5bb9\u3002") }

internal val discardLabel: @Composable RowScope.() -> Unit =
    { Text("\u653e\u5f03") }

internal val gotItLabel: @Composable RowScope.() -> Unit =
    { Text("知道了") }

internal val cancelScheduleOrDeleteLabel: @Composable RowScope.() -> Unit =
    { Text("取消安排或删除计划") }

internal val createPlanbookFirstLabel: @Composable RowScope.() -> Unit =
    { Text("先创建计划本") }

internal val continueEditingLabel: @Composable RowScope.() -> Unit =
    { Text("继续编辑") }
