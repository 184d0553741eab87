/*
 * Describes one context menu entry, which runs onClick when chosen, plus optional icon, subtitle
 * and flags.
 */
package com.calbevex.iplan.ui.components

data class AppContextMenuAction(
    val title: String,
    val icon: AppIcon? = null,
    val subtitle: String? = null,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
