package com.calbevex.iplan.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object IPlanDimensions {
    val PageInset = 20.dp
    val Gap = 12.dp
    val CardRadius = 12.dp
    val BorderWidth = 0.66.dp
    val RowHeight = 52.dp
    val ButtonSide = 40.dp
    val TopButtonSide = 44.dp
    val TopBarHeight = 60.dp
    val TopBarTitleGap = 12.dp
    val TopBarTitleFontSize = 18.sp
    val TopBarTitleLineHeight = 24.sp
    val TopBarActionHeight = 20.dp
    val TopBarActionInset = 8.dp
    val TopBarActionFontSize = 11.sp
    val TopBarActionLineHeight = 14.sp
    val FloatingShadowElevation = 6.dp
    /**
     * The spot shadow is darker than the ambient one: 18% versus 12% black.
     */
    val FloatingShadowAmbient = Color.Black.copy(alpha = 0.12f)
    val FloatingShadowSpot = Color.Black.copy(alpha = 0.18f)
    val FloatingSide = 48.dp
    val IconSide = 22.dp
    /**
     * This is twice IconSide: 2 × 22 dp = 44 dp.
     */
    val TodoTabIconCanvasSide = 44.dp
    val SectionGap = 24.dp
}
