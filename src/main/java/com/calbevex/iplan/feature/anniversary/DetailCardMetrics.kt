/*
 * Collects fixed dimensions for a card layout: dp for sizes, insets and spacing, sp for text sizes
 * and line heights, and plain floats for opacities and a shadow radius.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object DetailCardMetrics {
    val height = 200.dp
    val radius = 22.dp
    val horizontalInset = 20.dp
    val topInset = 18.dp
    val badgeHeight = 28.dp
    val badgeDotSize = 7.dp
    val badgeSpacing = 8.dp
    val badgeTextSize = 12.sp
    val titleSize = 26.sp
    val titleLineHeight = 31.sp
    val dateSize = 14.sp
    val statusEndInset = 16.dp
    val statusSpacing = 14.dp
    val statusMaxWidth = 120.dp
    val statusTextSize = 14.sp
    val statusNumberSize = 28.sp
    val statusTodaySize = 18.sp
    /**
     * At 32.sp this line height gives the 28.sp number 4.sp of room.
     */
    val statusLineHeight = 32.sp
    val titleTopSpacing = 16.dp
    val titleDateSpacing = 7.dp
    val shadowElevation = 14.dp
    const val ShadowAlpha = 0.18f
    /**
     * Badge and date opacities come in light and dark pairs, and each value lies between 0 and 1,
     * the range color alpha accepts.
     */
    const val LightBadgeAlpha = 0.56f
    const val DarkBadgeAlpha = 0.72f
    const val LightDateAlpha = 0.85f
    const val DarkDateAlpha = 0.62f
    const val TextShadowRadius = 2f
}
