/*
 * Adds a soft shadow above a bottom panel's top edge. The shadow is rendered into an offscreen
 * bitmap when the draw cache is built, then clipped to the strip above the composable and drawn
 * behind its content.
 */
@file:JvmName("BottomPanelShadowKt")

package com.calbevex.iplan.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.abs
import kotlin.math.ceil

internal fun Modifier.bottomPanelShadow(): Modifier = drawWithCache {
    val blurRadius = BottomPanelShadowMetrics.blurRadius.toPx()
    val offsetY = BottomPanelShadowMetrics.offsetY.toPx()
    // At density 2, blurRadius is 8px and offsetY is -2px, so blurMargin = ceil(8*3 + 2) = 26 and
    // the bitmap is 52px tall.
    val blurMargin = ceil(blurRadius * BottomPanelShadowMetrics.BlurPaddingScale + abs(offsetY)).toInt()
    val shadowWidth = ceil(size.width).toInt().coerceAtLeast(1)
    val shadowHeight = blurMargin * 2

    val shadowBitmap = Bitmap.createBitmap(
        shadowWidth + blurMargin * 2,
        shadowHeight,
        Bitmap.Config.ARGB_8888
    )
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.BLACK
        setShadowLayer(
            blurRadius,
            0f,
            offsetY,
            AndroidColor.argb(20, 0, 0, 0)
        )
    }
    // The rect reaches the bitmap's bottom edge, so the bitmap holds no lower blur edge.
    Canvas(shadowBitmap).drawRect(
        blurMargin.toFloat(),
        blurMargin.toFloat(),
        shadowBitmap.width - blurMargin.toFloat(),
        shadowBitmap.height.toFloat(),
        paint
    )

    onDrawBehind {
        val nativeCanvas = drawContext.canvas.nativeCanvas
        nativeCanvas.save()
        nativeCanvas.clipRect(
            0f,
            -blurMargin.toFloat(),
            size.width,
            0f
        )
        // Shifting by -blurMargin lines the rect's top up with y 0, and the clip keeps only the
        // blur above it, not the side blur.
        nativeCanvas.drawBitmap(
            shadowBitmap,
            -blurMargin.toFloat(),
            -blurMargin.toFloat(),
            null
        )
        nativeCanvas.restore()
    }
}
