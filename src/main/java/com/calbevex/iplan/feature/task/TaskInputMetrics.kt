/*
 * Fixed spacing and line height for the task text input, with no horizontal inset.
 */
package com.calbevex.iplan.feature.task

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object TaskInputMetrics {
    val StartInset = 0.dp
    val EndInset = 0.dp
    val VerticalInset = 15.dp
    val LineHeight = 22.sp
}
