/*
 * Gathers the to-do screen's fixed styling values in one object: colors, text sizes in sp,
 * distances in dp, durations in milliseconds and alpha fractions. Each entry is a plain value with
 * no logic, so editing one changes every reader at once.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object TodoListMetrics {
    /**
     * Hex colors are ARGB, so the leading FF makes each one fully opaque.
     */
    val textMain = Color(0xFF323328)
    val textSub = Color(0xFF929384)
    val textUnselected = Color(0xFFB1B2A6)
    /**
     * Pure black at alpha 0.80, the only color here built by copying instead of written as hex.
     */
    val text80 = Color.Black.copy(alpha = .80f)
    val groupTitleSize = 20.sp
    val groupActionSize = 13.sp
    val groupChevronSide = 20.dp
    val emptySize = 15.sp
    /**
     * Stored as a Long while SwipeSettleMillis is an Int; 5000 ms is five seconds.
     */
    const val ProgressSwitchMillis = 5000L
    val timeFill = Color(0xFF9ECBF0)
    val progressTrack = Color(0xFFE2E2E2)
    val progressFill = Color(0xFF73B86D)
    val defaultSegmentGap = 4.dp
    val compactSegmentGap = 2.dp
    val inset = 16.dp
    val topInset = 10.dp
    val gap = 12.dp
    val footerInset = 112.dp
    val groupHeight = 42.dp
    val groupGap = 16.dp
    val groupSize = 14.sp
    val titleSize = 16.sp
    val titleTop = 14.dp
    val titleBottom = 12.dp
    val titleGap = 8.dp
    val checkboxSlot = 26.dp
    val selectionCircleTint = Color(0xFFCBCBCB)
    val checkboxHit = 44.dp
    val subtaskHeight = 36.dp
    val subtaskIndent = 16.dp
    val subtaskTop = 4.dp
    val subtaskBottom = 8.dp
    val subtaskSize = 15.sp
    /**
     * A fractional dp is allowed; 0.7 dp draws a line thinner than one dp.
     */
    val separator = .7.dp
    val deleteWidth = 80.dp
    /**
     * Only primitives and strings can be const, so durations and alphas use const while Color, dp
     * and sp values stay plain vals.
     */
    const val SwipeSettleMillis = 180
    val progressHeight = 10.dp
    val progressGap = 8.dp
    val completedToggleHeight = 48.dp
    val filterHeight = 44.dp
    val toolbarHeight = 68.dp
    val toolbarInset = 4.dp
    val toolbarIconTop = 2.dp
    val toolbarIconHeight = 40.dp
    val toolbarLabelTop = 35.dp
    val toolbarLabelSize = 11.sp
    val selectedCountSize = 17.sp
    val planHeight = 140.dp
    val planInset = 14.dp
    val planRadius = 14.dp
    val planPrimarySize = 18.sp
    val planNumberSize = 22.sp
    val planSecondarySize = 10.sp
    val planPrimaryGap = 10.dp
    val statusSize = 11.sp
    val statusHeight = 22.dp
    val statusInset = 8.dp
    val statusRadius = 6.dp
    val dotSide = 8.dp
    val dotGap = 10.dp
    val watermarkSide = 110.dp
    val watermarkTop = 24.dp
    val watermarkRight = 8.dp
    val watermarkSize = 100.sp
    /**
     * Alpha values must stay between 0 and 1.
     */
    const val FooterAlpha = .4f
    const val CompletedAlpha = .6f
    const val TaskFooterRatio = .48f
    val filterChipHeight = 36.dp
    /**
     * Keep this minimum at or below filterChipMaxWidth, here 60 dp against 220 dp.
     */
    val filterChipMinWidth = 60.dp
    val filterChipMaxWidth = 220.dp
    val filterChipInset = 12.dp
}
