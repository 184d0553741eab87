package com.calbevex.iplan.ui.components

/**
 * One dialog choice. Only text and onClick are required; the rest have defaults.
 */
data class CenterDialogAction(
    val text: String,
    val subtitle: String? = null,
    val destructive: Boolean = false,
    val onClick: () -> Unit
)
