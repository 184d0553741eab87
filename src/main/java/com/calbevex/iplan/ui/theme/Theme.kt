package com.calbevex.iplan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun IPlanTheme(content: @Composable () -> Unit) {
    // Light scheme only. Roles not listed keep the lightColorScheme defaults. onPrimary is the
    // white Card colour, so content on Accent is white.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = IPlanColors.Accent,
            onPrimary = IPlanColors.Card,
            secondaryContainer = IPlanColors.AccentWash,
            background = IPlanColors.Paper,
            onBackground = IPlanColors.Ink,
            surface = IPlanColors.Card,
            onSurface = IPlanColors.Ink,
            onSurfaceVariant = IPlanColors.Secondary,
            error = IPlanColors.Red,
            outline = IPlanColors.Border,
        ),
        typography = typography,
        content = content,
    )
}
