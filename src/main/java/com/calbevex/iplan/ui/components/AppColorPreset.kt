/*
 * Pairs a packed color Int with a label resource id.
 */
package com.calbevex.iplan.ui.components

data class AppColorPreset(
    val rgb: Int,
    val label: Int,
)
