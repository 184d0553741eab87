/*
 * Pairs the brush and check painters used to draw a task item.
 */
package com.calbevex.iplan.sharedui

import androidx.compose.ui.graphics.painter.Painter

data class TaskItemArtwork(
    val brush: Painter,
    val check: Painter,
)
