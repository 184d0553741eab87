/*
 * Shows a modal dialog whose card holds a title row with a close button, an optional subtitle, one
 * text field, an optional error line and a confirm button. It keeps no text state: value comes
 * from the caller and every edit goes out through onValueChange, so the caller decides both the
 * text and message. While busy is true, the dialog cannot be dismissed from outside, closed,
 * edited or confirmed. Sizes and colours come from CenterInputDialogMetrics, and the card is
 * placed inside the window insets and above the keyboard.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calbevex.iplan.ui.theme.IPlanColors

/**
 * Centred card with a title, one text input and a blue confirm button; it stays above the
 * keyboard. [message] is a validation error shown under the input, and while it is set or while
 * [busy] is true the confirm button is disabled. [busy] also locks the input and the close button.
 */
@Composable
fun CenterInputDialog(
    title: String,
    value: String,
    placeholder: String,
    message: String?,
    busy: Boolean,
    onValueChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    singleLine: Boolean = false,
    autoFocus: Boolean = false,
    confirmText: String = "确定",
    subtitle: String? = null,
) {
    val metrics = CenterInputDialogMetrics
    // Remembered so that the same requester stays attached to the text field across
    // recompositions; autoFocus uses it to focus the field.
    val focusRequester = remember { FocusRequester() }
    // Dismiss requests, such as a back press or a tap outside, are ignored while busy. Turning off
    // the platform width and system-window fitting lets the content fill the whole window, so the
    // inset and keyboard padding below position the card instead.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Keyed on Unit, the effect runs once when it enters composition, after the field's
        // modifier has attached focusRequester. If autoFocus later turns from false to true, it
        // runs at that point.
        if (autoFocus) LaunchedEffect(Unit) { focusRequester.requestFocus() }
        // imePadding shrinks the box by the keyboard height, so the centred card moves up and
        // stays visible while typing.
        Box(
            Modifier.fillMaxSize().pageWindowInsets().imePadding().padding(metrics.windowInset),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn comes before fillMaxWidth, so the card fills the available width but never
            // grows past inputCardWidth.
            Column(
                Modifier
                    .widthIn(max = metrics.inputCardWidth)
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(metrics.inputCardRadius))
                    .padding(start = metrics.inputCardInset, top = metrics.inputTop, end = metrics.inputCardInset, bottom = metrics.inputCardInset),
            ) {
                Box(Modifier.fillMaxWidth().height(metrics.inputTitleHeight)) {
                    // Padding the title by the close button's hit size on both sides keeps it
                    // centred and stops a long title from running under the button; the title is
                    // cut with an ellipsis instead.
                    Text(
                        title,
                        Modifier.align(Alignment.Center).padding(horizontal = metrics.inputCloseHit),
                        color = metrics.textColor,
                        fontSize = metrics.inputTitleSize,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The hit box is an inputCloseHit square shifted by inputCloseOffset from the
                    // right edge, while the icon inside stays at inputCloseIcon size.
                    Box(
                        Modifier
                            .align(Alignment.CenterEnd)
                            .offset(x = metrics.inputCloseOffset)
                            .size(metrics.inputCloseHit)
                            .clickable(enabled = !busy, onClickLabel = "关闭", role = Role.Button, onClick = onDismiss),
                        contentAlignment = Alignment.Center,
                    ) {
                        IPlanIcon(AppIcon.Close, "关闭", Modifier.size(metrics.inputCloseIcon), metrics.textColor)
                    }
                }
                if (subtitle != null) {
                    Text(
                        subtitle,
                        Modifier.fillMaxWidth().padding(top = metrics.validationTop),
                        color = metrics.hintColor,
                        fontSize = metrics.validationSize,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(metrics.inputGap))
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(metrics.inputHeight)
                        .focusRequester(focusRequester)
                        .border(metrics.inputBorder, metrics.borderColor, RoundedCornerShape(metrics.inputRadius))
                        .padding(horizontal = metrics.inputTextHorizontal, vertical = metrics.inputTextVertical),
                    enabled = !busy,
                    singleLine = singleLine,
                    textStyle = TextStyle(color = metrics.textColor, fontSize = metrics.textSize),
                    cursorBrush = SolidColor(IPlanColors.accent),
                    decorationBox = { field ->
                        Box {
                            // The placeholder is drawn under the field in the same box only while
                            // value is empty, so it disappears with the first typed character.
                            if (value.isEmpty()) Text(placeholder, color = metrics.hintColor, fontSize = metrics.textSize)
                            field()
                        }
                    },
                )
                if (message != null) {
                    Text(
                        message,
                        Modifier.padding(top = metrics.validationTop),
                        color = IPlanColors.red,
                        fontSize = metrics.validationSize,
                    )
                }
                // The gap above the button depends on whether the error line is shown.
                Spacer(Modifier.height(if (message == null) metrics.inputButtonGap else metrics.inputValidationGap))
                // An error message blocks confirming even when not busy, so the caller has to
                // clear message once the input is valid.
                val confirmEnabled = !busy && message == null
                // alpha comes before background, so the blue fill is dimmed together with the
                // label while the button is disabled.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(metrics.inputButtonHeight)
                        .alpha(if (confirmEnabled) 1f else CenterInputDialogMetrics.DisabledButtonAlpha)
                        .background(IPlanColors.actionBlue, RoundedCornerShape(metrics.inputButtonRadius))
                        .clickable(enabled = confirmEnabled, role = Role.Button, onClick = onConfirm),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(confirmText, color = Color.White, fontSize = metrics.textSize, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
