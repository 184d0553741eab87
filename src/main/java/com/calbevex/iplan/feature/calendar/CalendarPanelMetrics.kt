/*
 * Holds the shared Compose spacing in dp and text sizes in sp, plus one alpha value, for laying
 * out the calendar panels, a tutorial card and a sample area.
 */
package com.calbevex.iplan.feature.calendar

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object CalendarPanelMetrics {
    val pageInset = 16.dp
    val panelInset = 12.dp
    val groupGap = 16.dp
    val rowHeight = 52.dp
    val valueSize = 14.sp
    val hintSize = 12.sp
    val tutorialOuter = 24.dp
    val tutorialInset = 20.dp
    val tutorialRadius = 14.dp
    val tutorialTitleSize = 18.sp
    val tutorialGap = 8.dp
    val sampleHeight = 420.dp

    const val PlanColorPreviewAlpha = 0.6f
}
