package com.calbevex.iplan.feature.task

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * File-private, so only code in this file can read these sizes.
 */
private object DetailMetrics {
    val Inset = 16.dp
    val Gap = 12.dp
    val TitleSize = 18.sp
    val SubtaskSize = 16.sp
    val AddSubtaskIconSize = 26.dp
}
