/*
 * Decodes highlighter rectangle bitmaps tagged with width-to-height ratios, then picks the one
 * closest in shape to a requested ratio. Load the list once, then pass it to
 * matchingCalendarTexture for each lookup.
 */
package com.calbevex.iplan.feature.calendar

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.calbevex.iplan.R

fun loadCalendarTextures(resources: Resources): List<CalendarTexture> {
    // Aspect ratio (w/h) for each texture asset.
    val specs = listOf(
        R.drawable.highlighter_rect_14x24 to (14f / 24f),
        R.drawable.highlighter_rect_28x24 to (28f / 24f),
        R.drawable.highlighter_rect_56x24 to (56f / 24f),
        R.drawable.highlighter_rect_112x24 to (112f / 24f),
        R.drawable.highlighter_rect_226x24 to (226f / 24f),
        R.drawable.highlighter_rect_452x24 to (452f / 24f),
        R.drawable.highlighter_rect_904x24 to (904f / 24f),
        R.drawable.highlighter_rect_24x14 to (24f / 14f),
        R.drawable.highlighter_rect_24x28 to (24f / 28f),
        R.drawable.highlighter_rect_24x56 to (24f / 56f),
        R.drawable.highlighter_rect_24x112 to (24f / 112f),
        R.drawable.highlighter_rect_24x226 to (24f / 226f),
        R.drawable.highlighter_rect_24x452 to (24f / 452f),
    )
    // Decodes all thirteen bitmaps on every call.
    return specs.map { (id, aspect) ->
        CalendarTexture(aspect, BitmapFactory.decodeResource(resources, id))
    }
}

fun matchingCalendarTexture(textures: List<CalendarTexture>, aspect: Float): Bitmap? {
    var best: Bitmap? = null
    var bestScore = Float.MAX_VALUE
    for (t in textures) {
        // The score is the larger of the two ratios, so 1 means an exact match; for aspect 2,
        // 56x24 (2.33) scores 1.17 and 28x24 (1.17) scores 1.71.
        val score = maxOf(t.aspect / aspect.coerceAtLeast(0.001f), aspect / t.aspect)
        // Strict comparison keeps the earlier texture on ties; an empty list returns null.
        if (score < bestScore) {
            bestScore = score
            best = t.bitmap
        }
    }
    return best
}
