package com.calbevex.iplan.feature.anniversary

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dp and TextUnit sizes are plain vals because const only accepts primitives and String. The
 * alphas are fractions from 0 to 1.
 */
internal object DetailCardMetrics {
    val Height = 200.dp
    val Radius = 22.dp
    val HorizontalInset = 20.dp
    val TopInset = 18.dp
    val BadgeHeight = 28.dp
    val BadgeDotSize = 7.dp
    val BadgeSpacing = 8.dp
    val BadgeTextSize = 12.sp
    val TitleSize = 26.sp
    val TitleLineHeight = 31.sp
    val DateSize = 14.sp
    val StatusEndInset = 16.dp
    val StatusSpacing = 14.dp
    val StatusMaxWidth = 120.dp
    val StatusTextSize = 14.sp
    val StatusNumberSize = 28.sp
    val StatusTodaySize = 18.sp
    /**
     * A 32sp line height leaves room for the 28sp status number.
     */
    val StatusLineHeight = 32.sp
    val TitleTopSpacing = 16.dp
    val TitleDateSpacing = 7.dp
    val ShadowElevation = 14.dp
    const val ShadowAlpha = 0.18f
    const val LightBadgeAlpha = 0.56f
    const val DarkBadgeAlpha = 0.72f
    const val LightDateAlpha = 0.85f
    const val DarkDateAlpha = 0.62f
    const val TextShadowRadius = 2f
}
