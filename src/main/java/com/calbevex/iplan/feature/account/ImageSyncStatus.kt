package com.calbevex.iplan.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver fits a Button content slot; the text is hard-coded, not a resource.
 */
internal val LanImageSyncOptInToggle: @Composable RowScope.() -> Unit = { Text("允许局域网图片同步") }
