/*
 * Holds a color picker's current RGB and picker position as Compose state and reconciles colors
 * pushed in from outside with the user's picks. synchronize adopts an outside value only when it
 * changed since the previous call and differs from the current pick. select always records the new
 * position but calls onColor only when the RGB actually changes.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

internal class ColorTuning<T>(
    initialRgb: Int?,
    initialPosition: T
) {
    // Last value passed in from outside; not observable state.
    private var lastInputRgb: Int? = initialRgb

    var rgb by mutableStateOf(initialRgb)
        private set

    var position by mutableStateOf(initialPosition)
        private set

    fun synchronize(value: Int?, positionFor: (Color) -> T) {
        if (value == lastInputRgb) return
        lastInputRgb = value
        if (value == rgb) return
        rgb = value
        position = positionFor(value?.toPickerColor() ?: MainText)
    }

    fun select(value: Int, newPosition: T, onColor: (Int) -> Unit) {
        position = newPosition
        if (value == rgb) return
        rgb = value
        onColor(value)
    }

    /**
     * A null rgb falls back to MainText.
     */
    val color: Color
        get() = rgb?.toPickerColor() ?: MainText
}
