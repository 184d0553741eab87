package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 上月按钮标签 */
val lastMonthButtonLabel: @Composable RowScope.() -> Unit = { Text("上月") }

/** 下月按钮标签 */
val nextMonthButtonLabel: @Composable RowScope.() -> Unit = { Text("下月") }
