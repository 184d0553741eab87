/*
 * Builds a feedback form whose two text fields read and write FeedbackViewModel state, and whose
 * send button passes the application context, the store's repository and the signed-in user id to
 * the model. The system back gesture and the top bar arrow share one handler. That handler does
 * nothing while a send is in progress or after a successful one, and asks for confirmation when
 * the model reports a draft. A single result dialog shows the model's error or the success
 * message. FeedbackField draws a labelled input with a placeholder, and single-line fields also
 * get a clear button.
 */
package com.calbevex.iplan.feature.feedback

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbevex.iplan.R
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.actionColor
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.actionGap
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.bodyHeight
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.buttonRadius
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.controlHeight
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.disabledBackground
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.fieldGap
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.fontSize
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.iconSize
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.inputBackground
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.inputInset
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.inputRadius
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.pageInset
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.progressStroke
import com.calbevex.iplan.feature.feedback.FeedbackMetrics.sendGap
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.components.rememberDismissInput
import com.calbevex.iplan.ui.theme.IPlanColors

/** Feedback page: the user writes a message with an optional contact and sends it. */
@Composable
fun FeedbackScreen(
    onBack: () -> Unit,
    model: FeedbackViewModel = viewModel()
) {
    val store = LocalDataStoreOwner.current
    val context = LocalContext.current
    val dismissInput = rememberDismissInput()
    val title = stringResource(R.string.settings_feedback)
    // rememberSaveable keeps the exit-confirmation flag across configuration changes, so an open
    // dialog reappears after rotation.
    val confirmExit = rememberSaveable { mutableStateOf(false) }
    // Keyed on its captures so the same lambda instance is reused across recompositions; model
    // state is read when the click happens, not when the lambda is built.
    val backClick = remember(model, dismissInput, confirmExit, onBack) {
        {
            // Back is swallowed while sending or after success, so the only way out then is the
            // result dialog's OK button.
            if (!model.sending && !model.sent) {
                // The keyboard and focus are dropped before either leaving or showing the
                // confirmation dialog.
                dismissInput()
                if (model.hasDraft) {
                    confirmExit.value = true
                } else {
                    onBack()
                }
            }
        }
    }
    // The top bar below gets this same lambda, so system back and the toolbar arrow follow
    // identical rules.
    BackHandler(onBack = backClick)
    Column(
        Modifier.fillMaxSize().background(Color.White).pageWindowInsets(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CommonTopBar(title, backClick, showDivider = true)
        Column(
            Modifier.weight(1f).imePadding().verticalScroll(rememberScrollState()).padding(pageInset),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both fields lock during and after a send; the button's enabled state comes from
            // model.canSend instead.
            val enabled = !model.sending && !model.sent
            FeedbackField(
                stringResource(R.string.feedback_content_title),
                stringResource(R.string.feedback_content_placeholder),
                model.content,
                model::updateContent,
                enabled,
                false
            )
            Spacer(Modifier.height(fieldGap))
            FeedbackField(
                stringResource(R.string.feedback_contact_title),
                stringResource(R.string.feedback_contact_placeholder),
                model.contact,
                model::updateContact,
                enabled,
                true
            )
            Spacer(Modifier.height(sendGap))
            val sendClick = remember(dismissInput, model, context, store) {
                {
                    dismissInput()
                    // The model receives the application context rather than the Activity, so it
                    // holds no reference to this screen's activity.
                    val appContext = context.applicationContext
                    val repository = store.repository
                    // userId is null when no cloud user is signed in, and send is still called
                    // with that null.
                    val userId = store.cloudState.user?.userId
                    model.send(appContext, repository, userId)
                }
            }
            // While canSend is false the button uses disabledBackground with secondary-coloured
            // content.
            Button(
                sendClick,
                Modifier.fillMaxWidth().height(controlHeight),
                enabled = model.canSend,
                shape = RoundedCornerShape(buttonRadius),
                colors = ButtonDefaults.buttonColors(
                    containerColor = actionColor,
                    contentColor = Color.White,
                    disabledContainerColor = disabledBackground,
                    disabledContentColor = IPlanColors.secondary
                )
            ) {
                // During a send the spinner is drawn before the label with actionGap between them,
                // and the label switches to the sending text.
                if (model.sending) {
                    CircularProgressIndicator(
                        Modifier.size(iconSize),
                        color = IPlanColors.secondary,
                        strokeWidth = progressStroke
                    )
                    Spacer(Modifier.size(actionGap))
                }
                Text(
                    stringResource(
                        if (model.sending) R.string.feedback_sending else R.string.feedback_send
                    ),
                    fontSize = fontSize
                )
            }
        }
    }
    // Confirm calls onBack directly without resetting the flag. Cancel or a tap outside the dialog
    // only closes it and keeps the draft.
    if (confirmExit.value) {
        AlertDialog(
            onDismissRequest = { confirmExit.value = false },
            confirmButton = {
                TextButton(onClick = onBack) {
                    Text(stringResource(R.string.feedback_exit_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmExit.value = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.feedback_exit_title)) },
            text = { Text(stringResource(R.string.feedback_exit_message)) }
        )
    }
    val error = model.error
    // Both outcomes share one dialog. The text shows the error whenever one is set, otherwise the
    // success message. OK leaves the page when sent is true, and otherwise clears the error.
    if (model.sent || error != null) {
        val acknowledge = if (model.sent) onBack else remember(model) { model::dismissError }
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = acknowledge) { Text(stringResource(R.string.common_ok)) }
            },
            title = { Text(title) },
            text = {
                Text(error ?: stringResource(R.string.feedback_sent))
            }
        )
    }
}

/**
 * Renders one labelled input. The caller owns the text value, and this function only reports edits
 * through onValueChange.
 */
@Composable
private fun FeedbackField(
    label: String,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    singleLine: Boolean
) {
    // Focus is tracked locally only to decide whether the clear button appears; it resets when the
    // field leaves composition.
    val focused = remember { mutableStateOf(false) }
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = IPlanColors.ink,
        fontSize = fontSize
    )
    // fieldGap sets both the space between label and input here and the space between the two
    // fields in the screen.
    Column(verticalArrangement = Arrangement.spacedBy(fieldGap), horizontalAlignment = Alignment.Start) {
        Text(
            label,
            style = textStyle.copy(fontWeight = FontWeight.Medium)
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = singleLine,
            textStyle = textStyle,
            keyboardOptions = if (singleLine) {
                // Autocorrect is turned off for the single-line contact field; the multi-line body
                // keeps the default keyboard behaviour.
                KeyboardOptions(autoCorrectEnabled = false)
            } else {
                KeyboardOptions.Default
            },
            cursorBrush = SolidColor(actionColor),
            modifier = Modifier
                .fillMaxWidth()
                .height(if (singleLine) controlHeight else bodyHeight)
                .background(inputBackground, RoundedCornerShape(inputRadius))
                .onFocusChanged { focused.value = it.isFocused }
                .semantics { contentDescription = label }
        ) { content ->
            if (singleLine) {
                Row(
                    Modifier.fillMaxSize().padding(start = inputInset),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.weight(1f).padding(end = inputInset),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The placeholder shares the Box with the inner text field and is shown
                        // only while the value is empty; content() is drawn after it, so the
                        // cursor sits on top.
                        if (value.isEmpty()) {
                            Text(
                                placeholder,
                                color = IPlanColors.secondary,
                                style = textStyle
                            )
                        }
                        content()
                    }
                    // The clear button appears only when the field is editable, focused and
                    // non-empty. Clearing empties the value, which hides the button again.
                    if (enabled && focused.value && value.isNotEmpty()) {
                        // Keyed on onValueChange so the click lambda keeps its identity until the
                        // callback changes.
                        val clear = remember(onValueChange) { { onValueChange("") } }
                        IconButton(clear) {
                            // contentDescription is null, so screen readers give this icon no
                            // label of its own.
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                }
            } else {
                // The multi-line body is padded on all sides and anchored top-start, so text
                // starts at the top rather than being centred vertically.
                Box(Modifier.fillMaxSize().padding(inputInset), contentAlignment = Alignment.TopStart) {
                    if (value.isEmpty()) {
                        Text(
                            placeholder,
                            color = IPlanColors.secondary,
                            style = textStyle
                        )
                    }
                    content()
                }
            }
        }
    }
}
