package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 底部面板的阴影参数。
 *
 * OffsetY 为负数表示阴影向上投射，BlurPaddingScale 为模糊留白相对模糊半径的倍数。
 */
object BottomPanelShadowMetrics {
    // 阴影透明度。
    const val Alpha: Float = 0.08f
    // 模糊留白需覆盖系统 blur 的外向影响范围。
    const val BlurPaddingScale: Int = 3
    val blurRadius: Dp = 4.dp
    /**
     * Negative, so the shadow is cast above the panel's top edge.
     */
    val offsetY: Dp = (-1).dp
}
