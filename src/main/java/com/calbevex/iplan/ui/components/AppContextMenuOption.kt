/*
 * Describes one selectable context-menu entry, identified by its id string.
 */
package com.calbevex.iplan.ui.components

data class AppContextMenuOption(
    val id: String,
    val title: String,
    val icon: AppIcon? = null,
    val subtitle: String? = null,
    val enabled: Boolean = true
)
