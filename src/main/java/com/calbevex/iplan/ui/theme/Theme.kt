/*
 * Wraps content in a light Material 3 theme whose color roles come from IPlanColors and whose
 * typography is Material's defaults.
 */
package com.calbevex.iplan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Created once at file level so every call of IPlanTheme reuses the same Typography instance
 * instead of building a new one on each recomposition.
 */
private val typography = Typography()

@Composable
fun IPlanTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = IPlanColors.accent,
            onPrimary = IPlanColors.card,
            secondaryContainer = IPlanColors.accentWash,
            background = IPlanColors.paper,
            onBackground = IPlanColors.ink,
            surface = IPlanColors.card,
            onSurface = IPlanColors.ink,
            onSurfaceVariant = IPlanColors.secondary,
            error = IPlanColors.red,
            outline = IPlanColors.border,
        ),
        typography = typography,
        content = content,
    )
}
