/*
 * Renders one anniversary theme as a tappable preview card whose status text marks a Pro lock or
 * the current selection. The click handler is built once per callback and theme pair and is
 * dropped when the item is disabled.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.calbevex.iplan.R

@Composable
internal fun LazyItemScope.AnniversaryThemeItem(
    anniversaryTheme: AnniversaryTheme,
    pro: Boolean,
    selected: AnniversaryTheme,
    onSelect: (AnniversaryTheme) -> Unit,
    enabled: Boolean,
) {
    val baseLabel = stringResource(anniversaryTheme.label)
    // The Pro check comes first, so a locked theme that is also selected shows "· Pro" and not the
    // tick.
    val label = when {
        anniversaryTheme.requiresPro && !pro -> "$baseLabel · Pro"
        anniversaryTheme == selected -> "$baseLabel · ✓"
        else -> baseLabel
    }
    val previewTitle = stringResource(R.string.anniversary_card_preview_title)
    // Keyed on both inputs, so recompositions reuse the same action object until the callback or
    // the theme changes.
    val selectAction = remember(onSelect, anniversaryTheme) { AnniversaryThemeSelectAction(onSelect, anniversaryTheme) }
    AnniversaryCard(
        title = previewTitle,
        date = null,
        status = label,
        theme = anniversaryTheme,
        onClick = if (enabled) selectAction else null,
    )
}
