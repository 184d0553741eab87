/*
 * Bundles a button's label, icon, state flags and click handlers into one value.
 */
package com.calbevex.iplan.ui.components

data class ButtonAction(
    val title: String,
    val icon: AppIcon,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
    val onLongClick: (() -> Unit)? = null,
    val onClick: () -> Unit
)
