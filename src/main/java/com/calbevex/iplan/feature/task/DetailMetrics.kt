package com.calbevex.iplan.feature.task

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sizes of the task detail page.
 */
internal object DetailMetrics {
    val inset = 16.dp
    val gap = 12.dp
    val titleSize = 18.sp
    val subtaskSize = 16.sp
    val addSubtaskIconSize = 26.dp
}
