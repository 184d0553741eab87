package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp

private object SuperItemMetrics {
    val SubtitleRowHeight = 64.dp
    /**
     * Same 16.dp as the divider inset in ItemDivider.
     */
    val HorizontalInset = 16.dp
    val MultilineInset = 8.dp
    val SubtitleInset = 10.dp
    val ContentGap = 10.dp
    val ValueMaxWidth = 150.dp
    val AccessorySide = 22.dp
    val ArrowSide = 14.dp
    val SwatchRadius = 4.dp
}
