/*
 * Holds shared dp sizes for item rows; ItemDivider reads horizontalInset so divider ends align
 * with row padding.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp

internal object SuperItemMetrics {
    val subtitleRowHeight = 64.dp
    val horizontalInset = 16.dp
    val multilineInset = 8.dp
    val subtitleInset = 10.dp
    val contentGap = 10.dp
    val valueMaxWidth = 150.dp
    val accessorySide = 22.dp
    val arrowSide = 14.dp
    val swatchRadius = 4.dp
}
