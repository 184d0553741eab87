/*
 * Button content whose fixed Chinese label says the user guide failed to load and offers a retry
 * on tap.
 */
package com.calbevex.iplan.feature.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val retryTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("使用指南加载失败，点击重试")
}
