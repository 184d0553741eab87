/*
 * Holds fixed dp, sp and color values that the UI components share and read directly. For example,
 * FloatingTab defaults its icon side to iconSide, and popup titles are inset by topButtonSide plus
 * gap, 44 + 12 = 56 dp.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object IPlanDimensions {
    val pageInset = 20.dp
    val gap = 12.dp
    val cardRadius = 12.dp
    val borderWidth = 0.66.dp
    val rowHeight = 52.dp
    val buttonSide = 40.dp
    val topButtonSide = 44.dp
    val topBarHeight = 60.dp
    val topBarTitleGap = 12.dp
    val topBarTitleFontSize = 18.sp
    val topBarTitleLineHeight = 24.sp
    val topBarActionHeight = 20.dp
    val topBarActionInset = 8.dp
    val topBarActionFontSize = 11.sp
    val topBarActionLineHeight = 14.sp
    val floatingShadowElevation = 6.dp
    val floatingShadowAmbient = Color.Black.copy(alpha = 0.12f)
    val floatingShadowSpot = Color.Black.copy(alpha = 0.18f)
    val floatingSide = 48.dp
    val iconSide = 22.dp
    val todoTabIconCanvasSide = 44.dp
    val sectionGap = 24.dp
}
