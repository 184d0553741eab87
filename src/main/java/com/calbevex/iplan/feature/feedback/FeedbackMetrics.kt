/*
 * Holds fixed sizes, spacing, corner radii, font size and colors for the feedback screen's layout
 * as plain constants, so every composable there draws from one shared set of values.
 */
package com.calbevex.iplan.feature.feedback

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object FeedbackMetrics {
    val pageInset = 16.dp
    val fieldGap = 12.dp
    val sendGap = 100.dp
    val bodyHeight = 240.dp
    val controlHeight = 52.dp
    val inputInset = 12.dp
    val inputRadius = 12.dp
    val buttonRadius = 8.dp
    val fontSize = 16.sp
    val iconSize = 18.dp
    val progressStroke = 2.dp
    val actionGap = 8.dp
    val inputBackground = Color(0xFFF2F2F7)
    val actionColor = Color(0xFF007AFF)
    val disabledBackground = Color(0xFFE5E5EA)
}
