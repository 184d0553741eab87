/*
 * Color picker modes, each carrying the string resource id of its label.
 */
package com.calbevex.iplan.ui.components

import com.calbevex.iplan.R

internal enum class ColorSelectionMode(val label: Int) {
    Preset(R.string.app_color_picker_preset),
    Oklch(R.string.app_color_picker_oklch),
    Spectrum(R.string.app_color_picker_arbitrary)
}
