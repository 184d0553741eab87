/*
 * Fixed sizes, an offset and the disabled-state alpha used to draw a checkbox.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.dp

internal object CheckboxMetrics {
    val hitSide = 44.dp
    val brushSide = 18.dp
    val checkSide = 28.dp
    val checkOffset = 2.dp
    const val DisabledAlpha = 0.4f
}
