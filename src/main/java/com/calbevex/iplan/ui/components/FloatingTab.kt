package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.Dp

/**
 * iconCanvasSide defaults to IPlanDimensions.iconSide, 22 dp.
 */
data class FloatingTab(
    val title: String,
    val icon: AppIcon,
    val enabled: Boolean = true,
    val iconCanvasSide: Dp = IPlanDimensions.iconSide
)
