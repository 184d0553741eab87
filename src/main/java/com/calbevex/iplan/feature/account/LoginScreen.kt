package com.calbevex.iplan.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver lets these labels pass directly as Button content lambdas.
 */
internal val LoginRequestCodeLabel: @Composable RowScope.() -> Unit = { Text("重新发送验证码") }

internal val LoginActionLabel: @Composable RowScope.() -> Unit = { Text("登录") }
