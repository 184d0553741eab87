/*
 * Holds the fixed sizes, durations and easing curves shared by the task item UI. The title
 * strikethrough uses StrikeMillis as its length and CheckMillis as its start delay.
 */
package com.calbevex.iplan.sharedui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object TaskItemMetrics {
    val checkboxHitSize = 44.dp
    val brushSize = 18.dp
    val checkboxTitleGap = 8.dp
    val checkOffset = 2.dp
    val checkSize = 28.dp
    val titleSize = 16.sp
    val strikeWidth = 1.dp
    const val CompletedTitleAlpha = 0.6f
    /**
     * Also the delay before the strike starts, so the strike follows the check.
     */
    const val CheckMillis = 180
    const val StrikeMillis = 200
    const val MoveMillis = 280
    val easeOut: CubicBezierEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)
    val easeIn: CubicBezierEasing = CubicBezierEasing(0.42f, 0f, 1f, 1f)
}
