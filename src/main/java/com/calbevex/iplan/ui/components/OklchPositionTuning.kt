/*
 * A single shared function value that maps a Color through oklchPosition.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.ui.graphics.Color

private object OklchPositionTuning : (Color) -> OklchPosition {
    override fun invoke(color: Color): OklchPosition = color.oklchPosition()
}
