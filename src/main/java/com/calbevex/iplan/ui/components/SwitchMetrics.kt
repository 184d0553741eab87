/*
 * Switch dimensions, label text size, disabled opacity and off-track gray, kept as shared
 * constants.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 开关的视觉与命中区尺寸。 */
internal object SwitchMetrics {
    val hitSide = 48.dp
    val trackWidth = 46.dp
    val trackHeight = 17.dp
    /**
     * At 22dp the thumb is 5dp taller than the 17dp track.
     */
    val thumbSide = 22.dp
    val thumbInset = 1.dp
    val thumbShadow = 3.dp
    val labelInset = 4.dp
    val labelSize = 9.sp
    const val DisabledAlpha = 0.45f
    val offTrackColor = Color(0xFFAAAAAA)
}
