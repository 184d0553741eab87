/*
 * Packs a selection callback and a fixed theme into a no-argument function that passes that theme
 * to the callback when invoked.
 */
package com.calbevex.iplan.feature.anniversary

internal class AnniversaryThemeSelectAction(
    private val onSelect: (AnniversaryTheme) -> Unit,
    private val theme: AnniversaryTheme,
) : () -> Unit {
    override fun invoke() {
        onSelect(theme)
    }
}
