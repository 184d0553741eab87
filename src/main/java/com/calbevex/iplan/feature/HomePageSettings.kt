package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.theme.IPlanColors

/** 拖动排序图标 */
val dragSortIcon: @Composable () -> Unit = { IPlanIcon(AppIcon.Menu, "拖动排序", Modifier.size(16.dp), IPlanColors.secondary) }

/** "知道了"按钮标签 */
val gotItButtonLabel: @Composable RowScope.() -> Unit = { Text("知道了") }
