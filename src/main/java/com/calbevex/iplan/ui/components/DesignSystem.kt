/*
 * Applies the shared floating-control shadow in the card's rounded shape; clip = false leaves the
 * content unclipped, so it is not cut to that outline.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow

fun Modifier.floatingControlShadow(): Modifier {
    return shadow(
        elevation = IPlanDimensions.floatingShadowElevation,
        shape = RoundedCornerShape(IPlanDimensions.cardRadius),
        clip = false,
        ambientColor = IPlanDimensions.floatingShadowAmbient,
        spotColor = IPlanDimensions.floatingShadowSpot
    )
}
