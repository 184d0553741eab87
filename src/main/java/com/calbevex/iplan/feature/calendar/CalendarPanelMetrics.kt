package com.calbevex.iplan.feature.calendar

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared calendar panel sizes; dp values scale with screen density, and sp values also with the
 * user's font scale.
 */
internal object CalendarPanelMetrics {
    val PageInset = 16.dp
    val PanelInset = 12.dp
    val GroupGap = 16.dp
    val RowHeight = 52.dp
    val ValueSize = 14.sp
    val HintSize = 12.sp
    val TutorialOuter = 24.dp
    val TutorialInset = 20.dp
    val TutorialRadius = 14.dp
    val TutorialTitleSize = 18.sp
    val TutorialGap = 8.dp
    val SampleHeight = 420.dp

    const val PlanColorPreviewAlpha = 0.6f
}
