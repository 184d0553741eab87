/*
 * Renders an editable task title in a Compose row whose optional leading and trailing slots stay
 * centred on the first text line rather than on the whole wrapped block. A focus request keyed by
 * focusRequestKey waits until the text field has been positioned and the lifecycle is resumed. It
 * then focuses the field, shows the keyboard and calls onFocusRequested. The completion state from
 * rememberTaskTitleCompletion supplies the text colour and a strike modifier, which reads the last
 * text layout captured by onTextLayout.
 */
package com.calbevex.iplan.feature.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.withResumed
import com.calbevex.iplan.sharedui.rememberTaskTitleCompletion
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.theme.IPlanColors

/**
 * Task row that stays aligned when the task text wraps.
 *
 * Optional leading/trailing views sit in boxes as tall as a single text line, so they stay
 * aligned with the editor's first line instead of its individual wrapped lines.
 */
@Composable
fun TaskTextInputRow(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    fontSize: TextUnit,
    checked: Boolean,
    textColor: Color,
    fontWeight: FontWeight? = FontWeight.Normal,
    focusRequestKey: String? = null,
    onFocusRequested: () -> Unit = {},
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val focusRequester = remember { FocusRequester() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val keyboard = LocalSoftwareKeyboardController.current
    // Set once the field has been placed. The effect below is keyed on this flag so it does not
    // request focus through a FocusRequester whose modifier is not yet attached.
    var isAttached by remember { mutableStateOf(false) }
    // Holds the latest callback so the effect can call it without restarting when the caller
    // passes a new lambda.
    val completeFocusRequest by rememberUpdatedState(onFocusRequested)

    // Restarts when the key changes, when the field attaches, or when the lifecycle changes. A
    // null key means no request, and a key that stays the same does not trigger a new request.
    LaunchedEffect(focusRequestKey, isAttached, lifecycle) {
        if (focusRequestKey != null && isAttached) {
            // withResumed suspends until the lifecycle is RESUMED, so focus and the keyboard are
            // not requested while the screen is paused or in the background.
            lifecycle.withResumed {
                focusRequester.requestFocus()
                keyboard?.show()
                completeFocusRequest()
            }
        }
    }

    val density = LocalDensity.current
    // Slot height is the larger of the standard row height and one text line plus the field's top
    // and bottom inset. For example, a line height that converts to 24dp with an 8dp inset gives
    // 40dp, which is used only if it exceeds rowHeight.
    val rowHeight = maxOf(
        IPlanDimensions.rowHeight,
        with(density) { TaskInputMetrics.LineHeight.toDp() } +
            TaskInputMetrics.VerticalInset * 2,
    )
    val completionState = rememberTaskTitleCompletion(checked)
    // Last layout reported by the field, read lazily by the strike modifier so the strikethrough
    // can follow the wrapped lines.
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val contentColor = completionState.textColor(textColor)
    // A fixed line height, no font padding and a centred, untrimmed line-height style give every
    // line the same band, which lets rowHeight match the first line.
    val textStyle = TextStyle(
        color = contentColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = TaskInputMetrics.LineHeight,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )

    // Top alignment keeps the slots at the top of the row, so they stay level with the first line
    // as the text grows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = IPlanDimensions.rowHeight)
            .padding(
                start = TaskInputMetrics.StartInset,
                end = TaskInputMetrics.EndInset,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (leading != null) {
            Box(
                modifier = Modifier.height(rowHeight),
                contentAlignment = Alignment.Center,
            ) {
                leading()
            }
        }

        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .onGloballyPositioned { isAttached = true }
                .padding(vertical = TaskInputMetrics.VerticalInset),
            textStyle = textStyle,
            onTextLayout = { layoutResult = it },
            cursorBrush = SolidColor(IPlanColors.accent),
            decorationBox = { field ->
                Box(
                    modifier = completionState.strikeModifier {
                        // Yields null for empty text, so the placeholder is never struck through.
                        layoutResult?.takeIf { value.isNotEmpty() }
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The placeholder is drawn under the field in the same box, with the same
                    // style but in the secondary colour, and only while value is empty.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = textStyle.copy(color = IPlanColors.secondary),
                        )
                    }
                    field()
                }
            },
        )

        if (trailing != null) {
            Box(
                modifier = Modifier.height(rowHeight),
                contentAlignment = Alignment.Center,
            ) {
                trailing()
            }
        }
    }
}
