/*
 * Holds one selectable sheet action: title, optional subtitle, selection flag and click callback.
 */
package com.calbevex.iplan.ui.components

internal data class BottomSheetAction(
    val title: String,
    val subtitle: String? = null,
    val selected: Boolean = false,
    val onClick: () -> Unit
)
