package com.calbevex.iplan.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal data class OklchPosition(val lightness: Float, val hue: Float) {
    /** Hue is given in turns; chroma is fixed, so the point lies on a circle in the Oklab a/b plane. */
    fun toColor(): Color {
        // This converts turns to radians, so 0.25 is a quarter circle.
        val angle = 2 * PI * hue
        // Oklab L, a and b go in the red, green and blue slots. 0.111 is the chroma radius.
        val oklabColor = Color(
            red = lightness,
            green = (cos(angle) * 0.111f).toFloat(),
            blue = (0.111f * sin(angle)).toFloat(),
            colorSpace = ColorSpaces.Oklab
        )
        return oklabColor.convert(ColorSpaces.Srgb)
    }
}
