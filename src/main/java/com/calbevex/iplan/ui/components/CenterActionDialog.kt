/*
 * Shows a centered modal card over a scrim, with an optional title and message above a list of
 * tappable actions, and animates it in and out using one shared progress value. A back press, a
 * scrim tap or an action tap never runs its callback straight away: it goes through
 * requestDismiss, which stores the callback and so switches the dialog into its closing state. The
 * launched effect then plays the closing animation and only afterwards calls the stored callback.
 * Action rows cannot be tapped until the opening animation has finished, and once closing
 * completes the composable draws nothing.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.calbevex.iplan.ui.theme.AppColor

@Composable
fun CenterActionDialog(
    title: String? = null,
    message: String? = null,
    actions: List<CenterDialogAction>,
    onDismiss: () -> Unit,
    enabled: Boolean = true
) {
    // With no actions nothing is shown at all, and onDismiss is never called.
    if (actions.isEmpty()) return

    val progress = remember { Animatable(0f) }
    // Set once a dismiss is requested; invoked after the closing animation ends.
    val pendingDismiss = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Stays false during the opening animation so a row cannot be tapped while the card is still
    // being revealed; it is never reset to false.
    val actionsEnabled = remember { mutableStateOf(false) }
    // Once true it is never cleared, so the dialog stays gone even if the caller keeps this
    // composable in composition.
    val hasDismissed = remember { mutableStateOf(false) }
    // Worked out again on every recomposition; this flips to true the moment any dismiss path
    // stores a callback.
    val isDismissing = pendingDismiss.value != null
    // The scrim and back press use this value; action rows also need actionsEnabled, so during the
    // opening animation the scrim can already dismiss but the rows cannot.
    val interactionsEnabled = enabled && !isDismissing

    // Because the key changes when a dismiss is requested, the opening coroutine is cancelled and
    // the closing one starts from the current progress. For example, dismissing at 0.4 animates
    // from 0.4 down to 0 but still takes the full ExitMillis.
    LaunchedEffect(isDismissing) {
        progress.animateTo(
            targetValue = if (isDismissing) 0f else 1f,
            animationSpec = tween(
                durationMillis = if (isDismissing) CenterActionDialogMetrics.ExitMillis else CenterActionDialogMetrics.EnterMillis,
                easing = FastOutSlowInEasing
            )
        )
        // This code only runs if animateTo completed; a cancelled opening animation throws before
        // reaching it, so actionsEnabled is not set.
        if (isDismissing) {
            // The flag is set before the callback runs, so the dialog is removed even if the
            // callback does not take it out of composition.
            hasDismissed.value = true
            pendingDismiss.value?.invoke()
        } else {
            actionsEnabled.value = true
        }
    }

    // This return happens after the effect is declared, so the Dialog window is torn down while
    // the remembered state stays in place.
    if (hasDismissed.value) return

    // Also decides whether the first action row gets a divider above it.
    val hasHeader = title != null || message != null
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val shape = RoundedCornerShape(IPlanDimensions.cardRadius)

    Dialog(
        onDismissRequest = { requestDismiss(enabled, pendingDismiss, onDismiss) },
        properties = DialogProperties(
            dismissOnBackPress = interactionsEnabled,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The safe cast gives null if the view's parent is not a DialogWindowProvider, and the
        // window dim is then left as it is.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        DisposableEffect(dialogWindow) {
            // Turns off the window's own dim so that only the scrim below darkens the screen, and
            // that scrim fades in step with progress.
            dialogWindow?.setDimAmount(0f)
            onDispose {}
        }

        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer { alpha = progress.value }
                    .background(AppColor.backgroundScrim)
                    .clearAndSetSemantics {}
                    .clickable(
                        interactionSource = null,
                        indication = null,
                        enabled = interactionsEnabled
                    ) {
                        requestDismiss(enabled, pendingDismiss, onDismiss)
                    }
            )
            // Centers the card inside page padding; it sits above the scrim in the same Box, so
            // taps on the card do not reach the scrim.
            Box(
                modifier = Modifier.fillMaxSize().pageWindowInsets().padding(IPlanDimensions.pageInset),
                contentAlignment = Alignment.Center
            ) {
                // fillMaxWidth after widthIn lets the card fill the padded width, but never beyond
                // maxWidth.
                Surface(
                    modifier = Modifier
                        .widthIn(max = CenterActionDialogMetrics.maxWidth)
                        .fillMaxWidth()
                        .drawWithContent {
                            // Reveal the card from its center as the progress grows.
                            val inset = size.width * 0.5f * (1f - progress.value) / 2f
                            // At progress 0 the clip has no height and covers half the width; at
                            // 0.5 it covers the middle 75% of the width and 50% of the height.
                            // Only drawing is clipped, and the layout keeps its full size.
                            val verticalInset = size.height * (1f - progress.value) / 2f
                            clipRect(
                                left = inset,
                                top = verticalInset,
                                right = size.width - inset,
                                bottom = size.height - verticalInset
                            ) {
                                this@drawWithContent.drawContent()
                            }
                        },
                    color = colorScheme.surface,
                    shape = shape
                ) {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState())
                    ) {
                        if (hasHeader)
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(IPlanDimensions.pageInset),
                                verticalArrangement = Arrangement.spacedBy(CenterActionDialogMetrics.headerSpacing)
                            ) {
                                title?.let {
                                    Text(
                                        text = it,
                                        style = typography.titleLarge,
                                        textAlign = TextAlign.Start,
                                        modifier = Modifier.semantics { heading() }
                                    )
                                }
                                message?.let {
                                    Text(
                                        text = it,
                                        style = typography.bodyMedium,
                                        color = colorScheme.onSurfaceVariant,
                                        textAlign = TextAlign.Start
                                    )
                                }
                            }

                        // A divider goes before every row except the first row when there is no
                        // header. For example, a header with two actions gives two dividers, and
                        // no header with two actions gives one.
                        actions.forEachIndexed { index, action ->
                            if (hasHeader || index > 0) {
                                ItemDivider()
                            }
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = IPlanDimensions.rowHeight)
                                    .clickable(
                                        enabled = interactionsEnabled && actionsEnabled.value,
                                        role = Role.Button
                                    ) {
                                        // The action's own callback replaces onDismiss here, so
                                        // tapping a row calls only action.onClick, and only after
                                        // the closing animation.
                                        requestDismiss(enabled, pendingDismiss, action.onClick)
                                    }
                                    .alpha(if (enabled) 1f else CenterActionDialogMetrics.DisabledAlpha)
                                    .padding(
                                        horizontal = IPlanDimensions.pageInset,
                                        vertical = CenterActionDialogMetrics.actionVerticalInset
                                    ),
                                verticalArrangement = Arrangement.spacedBy(
                                    CenterActionDialogMetrics.actionTextSpacing,
                                    Alignment.CenterVertically
                                )
                            ) {
                                Text(
                                    text = action.text,
                                    style = typography.titleMedium,
                                    color = if (action.destructive) AppColor.dangerRedColor else colorScheme.onSurface,
                                    textAlign = TextAlign.Start
                                )
                                action.subtitle?.let {
                                    Text(
                                        text = it,
                                        style = typography.bodySmall,
                                        color = colorScheme.onSurfaceVariant,
                                        textAlign = TextAlign.Start
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * This is the single gate for all three dismiss paths. The first request that gets through wins,
 * so a double tap, or a back press followed by a tap, cannot swap the stored callback.
 */
private fun requestDismiss(
    enabled: Boolean,
    pendingDismiss: MutableState<(() -> Unit)?>,
    onDismiss: () -> Unit
) {
    // When enabled is false every request is ignored, so the dialog stays open until the caller
    // enables it again.
    if (enabled && pendingDismiss.value == null) pendingDismiss.value = onDismiss
}
