/*
 * Pairs each selectable paper background with a display title and the Compose color used to paint
 * it.
 */
package com.calbevex.iplan.app

import androidx.compose.ui.graphics.Color

enum class PaperColor(val title: String, val color: Color) {
    Gray("灰", Color(0xFFF4F4F4)),
    GrayBlue("灰蓝", Color(0xFFF4F4FF)),
    Yellow("淡黄", Color(0xFFFEFFF4)),
    Green("淡绿", Color(0xFFF4FFF6)),
    Pink("水粉", Color(0xFFFFE8F6)),
    WarmWhite("暖纸白", Color(0xFFFBF7F1))
}
