package com.calbevex.iplan.ui.theme

import androidx.compose.ui.graphics.Color

object IPlanColors {
    val Paper = Color(0xFFFAF9F6)
    val Ink = Color(0xFF343430)
    val Secondary = Color(0xFF92918A)
    val Border = Color.Black.copy(alpha = 0.05f)
    val Accent = Color(0xFFDEAD5E)
    val AccentWash = Color(0xFFF7EEDC)
    val Green = Color(0xFF759A7E)
    val Blue = Color(0xFF829BAF)
    /**
     * Same value as AppColor.TaskPriorityImportant; the two are independent, so changing one
     * leaves the other.
     */
    val ActionBlue = Color(0xFF72A5F3)
    val Red = Color(0xFFBE7370)
    val Card = Color.White
}
