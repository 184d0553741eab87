/*
 * Bundles the checkbox brush and check drawables into one TaskItemArtwork.
 */
package com.calbevex.iplan.feature.task

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import com.calbevex.iplan.R
import com.calbevex.iplan.sharedui.TaskItemArtwork

@Composable
fun rememberTaskCheckboxArtwork(): TaskItemArtwork {
    val brushPainter = painterResource(R.drawable.icon_task_checkbox_brush)
    val checkPainter = painterResource(R.drawable.task_item_check)
    // Keyed on both painters, so one artwork object survives recomposition until a painter
    // changes.
    return remember(brushPainter, checkPainter) {
        TaskItemArtwork(brushPainter, checkPainter)
    }
}
