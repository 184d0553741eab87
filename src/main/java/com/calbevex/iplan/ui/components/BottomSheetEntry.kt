/*
 * Describes one sheet page; each instance gets a random UUID string id, so pages with equal titles
 * still differ.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.runtime.Composable
import java.util.UUID

internal class BottomSheetEntry(
    val title: String,
    val height: BottomSheetHeight,
    val button: BottomSheetTopBarButton,
    internal val trailingAction: (() -> ButtonAction)?,
    internal val content: @Composable (Boolean) -> Unit,
) {
    val id: String = UUID.randomUUID().toString()
}
