/*
 * Produces a random plan color packed into a Long, with red in bits 16–23, green in 8–15, blue in
 * 0–7 and no alpha byte.
 */
package com.calbevex.iplan.feature.todo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

// 在 OKLab 空间中以固定亮度和色度随机选取色相，再转换为 sRGB（不含透明度）
internal fun randomPlanColor() = Random.nextDouble(-PI, PI).let { hue ->
    val a = cos(hue) * 0.1213
    val b = sin(hue) * 0.1213
    val l = 0.7239
    // Converts OKLab to cube roots of LMS; cubing them below gives linear LMS, which the final
    // matrix maps to linear sRGB.
    val long = l + 0.3963377774 * a + 0.2158037573 * b
    val medium = l - 0.1055613458 * a - 0.0638541728 * b
    val short = l - 0.0894841775 * a - 1.291485548 * b
    val longCube = long.pow(3)
    val mediumCube = medium.pow(3)
    val shortCube = short.pow(3)

    // Out-of-gamut values are clamped to 0..1 before scaling, so each channel fits 0..255, e.g.
    // 0.5 rounds to 128.
    fun channel(value: Double) = (value.coerceIn(0.0, 1.0) * 255).roundToInt().toLong()

    // sRGB transfer curve: linear below 0.0031308, power 1/2.4 above.
    fun component(value: Double) = 0.055.let { offset ->
        if (value <= 0.0031308) {
            value * 12.92
        } else {
            (1 + offset) * value.pow(1 / 2.4) - offset
        }
    }

    (channel(component(4.0767416621 * longCube - 3.3077115913 * mediumCube + 0.2309699292 * shortCube)) shl 16) or
            (channel(component(-1.2684380046 * longCube + 2.6097574011 * mediumCube - 0.3413193965 * shortCube)) shl 8) or
            channel(component(-0.0041960863 * longCube - 0.7034186147 * mediumCube + 1.707614701 * shortCube))
}
