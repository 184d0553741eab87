/*
 * A single shared function value that maps a Color to its spectrum Offset through
 * spectrumPosition.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

private object SpectrumPositionTuning : (Color) -> Offset {
    override fun invoke(color: Color): Offset = color.spectrumPosition()
}
