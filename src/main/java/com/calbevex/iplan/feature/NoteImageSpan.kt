/*
 * Draws an inline image as a box of width by height sitting on the text baseline. getSize reserves
 * the width and sets the line metrics to that height, and draw scales the bitmap into the box.
 * Without a bitmap, the placeholder text is drawn clipped to the span's box.
 */
package com.calbevex.iplan.feature

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

internal class NoteImageSpan(
    private val image: Bitmap?,
    val width: Int,
    val height: Int,
    private val placeholder: String,
) : ReplacementSpan() {
    /** True when an image bitmap is available; otherwise the placeholder text is drawn. */
    val isLoaded: Boolean get() = image != null
    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val bounds = Rect()

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Puts the whole height above the baseline, e.g. height 300 gives ascent and top of -300
        // with descent and bottom of 0.
        fm?.apply {
            ascent = -height
            top = ascent
            descent = 0
            bottom = 0
        }
        return width
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
    ) {
        if (image != null) {
            bounds.set(x.roundToInt(), y - height, x.roundToInt() + width, y)
            canvas.drawBitmap(image, null, bounds, imagePaint)
            return
        }
        val right = x + width
        // restoreToCount in finally removes the clip even if drawText throws.
        val save = canvas.save()
        canvas.clipRect(x, top.toFloat(), right, bottom.toFloat())
        try {
            // Moves the baseline up by (height + ascent) / 2, e.g. height 100 and ascent -20 raise
            // it by 40.
            val vertical = (height + paint.ascent()) / 2f
            canvas.drawText(placeholder, x, y - vertical, paint)
        } finally {
            canvas.restoreToCount(save)
        }
    }
}
