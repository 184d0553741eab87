package com.calbevex.iplan.feature.feedback

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared sizes and colors for the feedback screen.
 */
internal object FeedbackMetrics {
    val PageInset = 16.dp
    val FieldGap = 12.dp
    val SendGap = 100.dp
    val BodyHeight = 240.dp
    val ControlHeight = 52.dp
    val InputInset = 12.dp
    val InputRadius = 12.dp
    val ButtonRadius = 8.dp
    val FontSize = 16.sp
    val IconSize = 18.dp
    val ProgressStroke = 2.dp
    val ActionGap = 8.dp
    /**
     * These are fixed ARGB colors, so they do not change with the app theme.
     */
    val InputBackground = Color(0xFFF2F2F7)
    val ActionColor = Color(0xFF007AFF)
    val DisabledBackground = Color(0xFFE5E5EA)
}
