/*
 * Holds one labelled total duration and the colour used to draw it.
 */
package com.calbevex.iplan.feature.timeline

import androidx.compose.ui.graphics.Color

internal data class FocusTotal(val label: String, val duration: Double, val color: Color)
