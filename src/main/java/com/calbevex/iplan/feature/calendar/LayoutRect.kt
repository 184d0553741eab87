package com.calbevex.iplan.feature.calendar

import android.graphics.RectF
import kotlinx.serialization.Serializable

/** Integer rectangle in layout units. */
@Serializable
data class LayoutRect(val left: Int, val top: Int, val width: Int, val height: Int) {
    /** Converts layout units to pixels, scaling by density / 64. */
    fun toPixels(density: Float): RectF {
        // With density 2, 64 units become 2 pixels.
        val s = density / 64f
        // RectF takes right and bottom edges, not width and height.
        return RectF(
            left * s,
            top * s,
            (left + width) * s,
            (top + height) * s,
        )
    }
}
