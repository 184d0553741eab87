/*
 * Draws an AppIcon through Material 3 Icon, loading its drawable and tinting it with the ink color
 * by default.
 */
@file:JvmName("AppIconKt")

package com.calbevex.iplan.ui.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun IPlanIcon(
    icon: AppIcon,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = IPlanColors.ink
) {
    // Icon paints the whole drawable in tint, so passing Color.Unspecified is what keeps the
    // drawable's own colors.
    Icon(
        painter = painterResource(icon.resource),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}
