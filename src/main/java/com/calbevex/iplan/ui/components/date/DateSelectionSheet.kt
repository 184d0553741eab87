/*
 * Shows a date picker as a bottom panel inside a full-screen dialog, sliding it up over a scrim
 * and sliding it down before reporting the outcome. Every way out goes through the local close
 * routine: a scrim tap, the dialog's dismiss request, the view's cancel, a confirmed selection, or
 * the caller setting accepted. Close flags closing, hides the panel, waits for the exit animation,
 * then calls onCancelled for cancellations and onDismissed each time. While closing, or when
 * enabled is false, selections are refused.
 */
package com.calbevex.iplan.ui.components.date

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.calbevex.iplan.ui.theme.AppColor
import com.calbevex.iplan.ui.theme.IPlanColors
import com.calbevex.iplan.ui.theme.IPlanTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DateSelectionSheet(
    data: DateSelectionData,
    onConfirmed: (DateSelection) -> Boolean,
    onDismissed: () -> Unit,
    onCancelled: () -> Unit = {},
    accepted: Boolean = false,
    enabled: Boolean = true
) {
    // closing makes close idempotent; visible drives AnimatedVisibility and starts false so the
    // panel has something to animate in from.
    var closing by remember { mutableStateOf(false) }
    var visible by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The delayed coroutine reads these holders, so it calls the callbacks passed in the latest
    // composition rather than those captured when close launched.
    val latestDismissed by rememberUpdatedState(onDismissed)
    val latestCancelled by rememberUpdatedState(onCancelled)
    fun close(cancelled: Boolean) {
        // A second request, such as a scrim tap racing a confirm, returns here, so onDismissed
        // runs at most once.
        if (closing) return
        closing = true
        visible = false
        scope.launch {
            // The callbacks wait out the slide-out duration so the exit animation can play before
            // the caller reacts.
            delay(DateSelectionMetrics.ExitMillis.toLong())
            if (cancelled) latestCancelled()
            latestDismissed()
        }
    }
    // Lets the caller close the sheet from outside by passing accepted = true; this path reports
    // no cancellation.
    LaunchedEffect(accepted) {
        if (accepted) close(cancelled = false)
    }
    // Back and outside dismiss requests count as cancellations and are ignored while disabled.
    Dialog(
        onDismissRequest = { if (enabled) close(cancelled = true) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // The window is null when the view's parent is not a DialogWindowProvider; platform
        // dimming is zeroed because the scrim Box below draws the backdrop.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        SideEffect { window?.setDimAmount(0f) }
        // Setting visible only after the dialog content first composes makes AnimatedVisibility
        // see a false-to-true change and play the enter slide.
        LaunchedEffect(Unit) { visible = true }
        IPlanTheme {
            Box(Modifier.fillMaxSize()) {
                val interactions = remember { MutableInteractionSource() }
                // Full-screen scrim behind the panel; indication = null suppresses the ripple on
                // taps.
                Box(Modifier.fillMaxSize().background(AppColor.backgroundScrim).clickable(interactionSource = interactions, indication = null, onClick = { if (enabled) close(cancelled = true) }))
                // Only top and horizontal insets are applied here, and the panel is
                // bottom-aligned; its own bottom inset padding lets the paper background reach
                // under the navigation bar, while maxHeight caps the panel height.
                BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout).only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)).padding(top = DateSelectionMetrics.verticalInset), contentAlignment = Alignment.BottomCenter) {
                    // The offset lambdas return the full height, so the panel enters from and
                    // leaves past the bottom edge.
                    AnimatedVisibility(visible = visible, enter = slideInVertically(animationSpec = tween(DateSelectionMetrics.EnterMillis)) { it }, exit = slideOutVertically(animationSpec = tween(DateSelectionMetrics.ExitMillis)) { it }) {
                        // Returns onConfirmed's answer to the view; if it returns false the sheet
                        // stays open, and once closing starts every selection returns false
                        // without calling onConfirmed.
                        val onSelect: (DateSelection) -> Boolean = { selection ->
                            if (!closing && enabled) {
                                val confirmed = onConfirmed(selection)
                                if (confirmed) close(cancelled = false)
                                confirmed
                            } else false
                        }
                        // Cancel from inside the panel follows the same cancelled path as a scrim
                        // tap.
                        val onCancel: () -> Unit = { if (enabled) close(cancelled = true) }
                        // The pointer handler makes the panel hit-testable so taps on it don't reach the scrim.
                        DateSelectionView(data, onSelect, onCancel, Modifier.heightIn(max = maxHeight).clip(RoundedCornerShape(topStart = DateSelectionMetrics.panelRadius, topEnd = DateSelectionMetrics.panelRadius)).background(IPlanColors.paper).windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Bottom)).pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }, !closing && enabled)
                    }
                }
            }
        }
    }
}
