package com.calbevex.iplan.feature.todo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * dp values scale with screen density; sp values also follow the font-size setting.
 */
object TodoListMetrics {
    /**
     * ARGB hex; the leading FF makes each colour fully opaque.
     */
    val TextMain = Color(0xFF323328)
    val TextSub = Color(0xFF929384)
    val TextUnselected = Color(0xFFB1B2A6)
    /**
     * Black with alpha 0.80, so the 80 in the name is the opacity percentage.
     */
    val Text80 = Color.Black.copy(alpha = .80f)
    val GroupTitleSize = 20.sp
    val GroupActionSize = 13.sp
    val GroupChevronSide = 20.dp
    val EmptySize = 15.sp
    /**
     * Milliseconds as a Long, so 5000L is five seconds; SwipeSettleMillis below is an Int.
     */
    const val ProgressSwitchMillis = 5000L
    val TimeFill = Color(0xFF9ECBF0)
    val ProgressTrack = Color(0xFFE2E2E2)
    val ProgressFill = Color(0xFF73B86D)
    val DefaultSegmentGap = 4.dp
    val CompactSegmentGap = 2.dp
    val Inset = 16.dp
    val TopInset = 10.dp
    val Gap = 12.dp
    val FooterInset = 112.dp
    val GroupHeight = 42.dp
    val GroupGap = 16.dp
    val GroupSize = 14.sp
    val TitleSize = 16.sp
    val TitleTop = 14.dp
    val TitleBottom = 12.dp
    val TitleGap = 8.dp
    val CheckboxSlot = 26.dp
    val SelectionCircleTint = Color(0xFFCBCBCB)
    /**
     * 18.dp wider than CheckboxSlot (44 against 26).
     */
    val CheckboxHit = 44.dp
    val SubtaskHeight = 36.dp
    val SubtaskIndent = 16.dp
    val SubtaskTop = 4.dp
    val SubtaskBottom = 8.dp
    val SubtaskSize = 15.sp
    val Separator = .7.dp
    val DeleteWidth = 80.dp
    const val SwipeSettleMillis = 180
    val ProgressHeight = 10.dp
    val ProgressGap = 8.dp
    val CompletedToggleHeight = 48.dp
    val FilterHeight = 44.dp
    val ToolbarHeight = 68.dp
    val ToolbarInset = 4.dp
    val ToolbarIconTop = 2.dp
    val ToolbarIconHeight = 40.dp
    val ToolbarLabelTop = 35.dp
    val ToolbarLabelSize = 11.sp
    val SelectedCountSize = 17.sp
    val PlanHeight = 140.dp
    val PlanInset = 14.dp
    val PlanRadius = 14.dp
    val PlanPrimarySize = 18.sp
    val PlanNumberSize = 22.sp
    val PlanSecondarySize = 10.sp
    val PlanPrimaryGap = 10.dp
    val StatusSize = 11.sp
    val StatusHeight = 22.dp
    val StatusInset = 8.dp
    val StatusRadius = 6.dp
    val DotSide = 8.dp
    val DotGap = 10.dp
    val WatermarkSide = 110.dp
    val WatermarkTop = 24.dp
    val WatermarkRight = 8.dp
    val WatermarkSize = 100.sp
    /**
     * Alphas run from 0 to 1, so .4f is 40% opacity.
     */
    const val FooterAlpha = .4f
    const val CompletedAlpha = .6f
    const val TaskFooterRatio = .48f
    val FilterChipHeight = 36.dp
    val FilterChipMinWidth = 60.dp
    val FilterChipMaxWidth = 220.dp
    val FilterChipInset = 12.dp
}
