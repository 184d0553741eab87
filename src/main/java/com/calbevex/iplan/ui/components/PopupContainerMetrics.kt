package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp

/**
 * TitleInset comes to 44 dp + 12 dp = 56 dp.
 */
internal object PopupContainerMetrics {
    val cornerRadius = 24.dp
    /** Inset popup titles past one top-bar button and the gap after it. */
    val titleInset = IPlanDimensions.topButtonSide + IPlanDimensions.gap
}
