/*
 * Shows a list of actions in a modal bottom sheet, optionally under a titled top bar, and runs the
 * chosen callback only after the sheet reports itself hidden. Row taps, the close button, the
 * trailing action, scrim clicks and dialog dismiss requests all go through the local close
 * function, which stores the callback to run and sets closing. With closing set, the progress from
 * rememberBottomSheetProgress targets hidden, and its onHidden callback runs either the stored
 * action or onDismiss. The finished flag then drops the dialog from composition.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.app.LocalAppPreferences

private val ActionSheetDividerColor = Color.Black.copy(alpha = 0.05f)
private val ActionSheetDividerThickness = 1.dp
private val ActionSheetCornerRadius = 16.dp

@Composable
internal fun BottomSheetActionView(
    actions: List<BottomSheetAction>,
    onDismiss: () -> Unit,
    enabled: Boolean = true,
    background: Color = LocalAppPreferences.current.paperColor.color,
    title: String? = null,
    trailingAction: ButtonAction? = null,
) {
    // An empty list renders nothing and never calls onDismiss.
    if (actions.isEmpty()) return

    var closing by remember { mutableStateOf(false) }
    // A null value here means the sheet closed without a choice, so onDismiss runs instead.
    var selectedAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var finished by remember { mutableStateOf(false) }
    val progress = rememberBottomSheetProgress(
        visible = !closing,
        onHidden = {
            if (!finished) {
                // Set before the callback runs, so a repeated onHidden cannot run the action or
                // onDismiss a second time.
                finished = true
                // A stored action returns Unit, which is non-null, so onDismiss is skipped; only a
                // null selectedAction reaches onDismiss.
                selectedAction?.invoke() ?: onDismiss()
            }
        },
    )
    // Once the callback has run, nothing is shown again for as long as this composable keeps its
    // remembered state.
    if (finished) return

    // Starts hiding the sheet; the given action (or onDismiss) runs once it is hidden.
    fun close(action: (() -> Unit)? = null) {
        // Input is ignored while disabled, and the first choice wins: after closing starts, a
        // later tap cannot replace the stored callback.
        if (enabled && !closing) {
            selectedAction = action
            closing = true
        }
    }

    BottomSheetDialog(onDismissRequest = { close() }) {
        val dismissInput = rememberDismissInput()
        // Keyed on Unit, so dismissInput runs once when the dialog content first composes, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            dismissInput()
        }
        val shape = RoundedCornerShape(topStart = ActionSheetCornerRadius, topEnd = ActionSheetCornerRadius)
        // Without a title the header height is zero, so the content gets the full available
        // height.
        val topBarHeight = if (title == null) 0.dp else IPlanDimensions.topBarHeight
        BottomSheetFrame(
            progress = progress,
            showsScrim = true,
            background = background,
            onScrimClick = { close() },
            shape = shape,
            headerHeight = topBarHeight,
            paneName = title,
            header = {
                if (title != null) {
                    // The trailing action is copied with its onClick wrapped in close, so it also
                    // waits for the sheet to hide before running.
                    BottomSheetTopBar(
                        title = title,
                        button = BottomSheetTopBarButton.Close,
                        enabled = enabled && !closing,
                        onClick = { close() },
                        trailingAction = trailingAction?.let { action ->
                            action.copy(onClick = { close(action.onClick) })
                        },
                    )
                }
            },
            content = { availableHeight ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = availableHeight)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    actions.forEachIndexed { index, action ->
                        if (index > 0) {
                            // Dividers go only between rows: three actions draw two dividers,
                            // before the rows at indices 1 and 2.
                            ItemDivider(ActionSheetDividerThickness, ActionSheetDividerColor)
                        }
                        SuperItemRow(
                            title = action.title,
                            type = if (action.selected) {
                                // A selected row shows a dot marker in place of the right-hand
                                // text, and its modifier marks it selected for accessibility
                                // services.
                                SuperItemType.Custom(
                                    onClick = { close(action.onClick) },
                                    content = { BackgroundDotMarker() },
                                )
                            } else {
                                SuperItemType.RightText(onClick = { close(action.onClick) })
                            },
                            subtitle = action.subtitle,
                            enabled = enabled && !closing,
                            modifier = if (action.selected) {
                                Modifier.semantics {
                                    selected = true
                                }
                            } else {
                                Modifier
                            },
                        )
                    }
                }
            },
        )
    }
}
