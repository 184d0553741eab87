package com.calbevex.iplan.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 开关的视觉与命中区尺寸。 */
internal object SwitchMetrics {
    /**
     * Touch target is larger than the 46 by 17 visible track.
     */
    val HitSide = 48.dp
    val TrackWidth = 46.dp
    val TrackHeight = 17.dp
    /**
     * Thumb is taller than the track, so it overhangs both edges.
     */
    val ThumbSide = 22.dp
    val ThumbInset = 1.dp
    val ThumbShadow = 3.dp
    val LabelInset = 4.dp
    val LabelSize = 9.sp
    const val DisabledAlpha = 0.45f
    val OffTrackColor = Color(0xFFAAAAAA)
}
