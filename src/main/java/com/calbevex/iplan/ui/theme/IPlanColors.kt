package com.calbevex.iplan.ui.theme

import androidx.compose.ui.graphics.Color

object IPlanColors {
    val paper = Color(0xFFFAF9F6)
    val ink = Color(0xFF343430)
    val secondary = Color(0xFF92918A)
    val border = Color.Black.copy(alpha = 0.05f)
    val accent = Color(0xFFDEAD5E)
    val accentWash = Color(0xFFF7EEDC)
    val green = Color(0xFF759A7E)
    val blue = Color(0xFF829BAF)
    /**
     * Same value as AppColor.taskPriorityImportant; the two are independent, so changing one
     * leaves the other.
     */
    val actionBlue = Color(0xFF72A5F3)
    val red = Color(0xFFBE7370)
    val card = Color.White
}
