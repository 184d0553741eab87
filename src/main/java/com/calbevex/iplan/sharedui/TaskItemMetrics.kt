package com.calbevex.iplan.sharedui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object TaskItemMetrics {
    val CheckboxHitSize = 44.dp
    val BrushSize = 18.dp
    val CheckboxTitleGap = 8.dp
    val CheckOffset = 2.dp
    val CheckSize = 28.dp
    val TitleSize = 16.sp
    val StrikeWidth = 1.dp
    const val CompletedTitleAlpha = 0.6f
    /**
     * Used as the strike's start delay, so the strike runs from 180 ms to 180 + 200 = 380 ms after
     * checking.
     */
    const val CheckMillis = 180
    const val StrikeMillis = 200
    const val MoveMillis = 280
    val EaseOut: CubicBezierEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)
    val EaseIn: CubicBezierEasing = CubicBezierEasing(0.42f, 0f, 1f, 1f)
}
