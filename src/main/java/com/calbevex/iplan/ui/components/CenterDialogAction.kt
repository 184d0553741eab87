package com.calbevex.iplan.ui.components

/**
 * One dialog choice. Only title and onClick are required; the rest have defaults.
 */
data class CenterDialogAction(
    val title: String,
    val subtitle: String? = null,
    val destructive: Boolean = false,
    val onClick: () -> Unit
)
