/*
 * Renders a stack of bottom sheet entries from BottomSheetContainerState, either inside a dialog
 * with a scrim or inline in the caller's layout. BottomSheetContainerView picks the host and
 * passes everything to BottomSheetSurface. The surface drives the show and hide progress and sends
 * back presses, scrim taps and top bar clicks to the state. It draws only the top entry. Saved UI
 * state is kept per entry id for one presentation session and pruned as entries leave the stack.
 */
package com.calbevex.iplan.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun BottomSheetContainerView(
    state: BottomSheetContainerState,
    showsScrim: Boolean = true,
    enabled: Boolean = true,
    background: Color,
    modifier: Modifier = Modifier,
    onRootBackRequest: () -> Unit = state::dismiss,
    onDismissed: () -> Unit = {},
) {
    // With an empty stack nothing is composed, so no dialog is created.
    if (state.entries.isEmpty()) return
    if (showsScrim) {
        BottomSheetDialog(
            onDismissRequest = {
                if (enabled && state.visible) {
                    // Dialog dismiss requests go through navigateBack with onRootBackRequest, and
                    // are ignored while disabled or hidden.
                    state.navigateBack(onRootBackRequest)
                }
            },
        ) {
            // Inside the dialog the surface fills the window, so the caller's modifier only takes
            // effect in the inline branch.
            BottomSheetSurface(
                state = state,
                showsScrim = true,
                navigationEnabled = enabled,
                background = background,
                modifier = Modifier.fillMaxSize(),
                onRootBackRequest = onRootBackRequest,
                onDismissed = onDismissed,
            )
        }
    } else {
        BottomSheetSurface(
            state = state,
            showsScrim = false,
            navigationEnabled = enabled,
            background = background,
            modifier = modifier,
            onRootBackRequest = onRootBackRequest,
            onDismissed = onDismissed,
        )
    }
}

@Composable
private fun BottomSheetSurface(
    state: BottomSheetContainerState,
    showsScrim: Boolean,
    navigationEnabled: Boolean,
    background: Color,
    modifier: Modifier,
    onRootBackRequest: () -> Unit,
    onDismissed: () -> Unit,
) {
    // The session is read once, so onHidden completes the dismiss of the session that was actually
    // shown, and onDismissed fires only if finishDismiss accepts it.
    val presentedSession = state.session
    val isVisible = state.visible
    val progress = rememberBottomSheetProgress(
        visible = isVisible,
        session = presentedSession,
        onHidden = { if (state.finishDismiss(presentedSession)) onDismissed() },
    )
    val presented = state.entries.lastOrNull() ?: return
    val dismissInput = rememberDismissInput()
    // Runs the dismiss input each time the top entry or the visibility changes.
    LaunchedEffect(presented.id, state.visible) { dismissInput() }
    // Requires visibility as well, so input is ignored while the sheet is hiding.
    val interactionEnabled = navigationEnabled && state.visible

    val backAction = state.navigationButton

    fun handleBackNavigation() {
        if (interactionEnabled) state.navigateBack(onRootBackRequest)
    }

    fun handleDialogDismissRequest() {
        // A scrim tap calls dismiss, while back presses and the top bar button call navigateBack.
        if (interactionEnabled) state.dismiss()
    }

    // The handler itself is always registered; the visibility check inside decides whether a back
    // press does anything.
    BackHandler { if (state.visible) handleBackNavigation() }
    BottomSheetFrame(
        progress = progress,
        showsScrim = showsScrim,
        background = background,
        modifier = modifier,
        headerHeight = IPlanDimensions.topBarHeight,
        paneName = presented.title,
        onScrimClick = ::handleDialogDismissRequest,
        header = {
            BottomSheetTopBar(
                title = presented.title,
                button = backAction,
                enabled = interactionEnabled,
                onClick = ::handleBackNavigation,
                trailingAction = presented.trailingAction?.invoke(),
            )
        },
    ) { maxContentHeight ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    when (val height = presented.height) {
                        // Both cases are capped at the available height, e.g. Fixed(600.dp) with
                        // maxContentHeight 400.dp yields 400.dp.
                        BottomSheetHeight.WrapContent -> Modifier.heightIn(max = maxContentHeight)
                        is BottomSheetHeight.Fixed -> Modifier.height(
                            minOf(height.value, maxContentHeight),
                        )
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // A new session discards the state holder and the tracked ids, so state from an
            // earlier presentation is not reused.
            key(presentedSession) {
                val retainedFrameStates = rememberSaveableStateHolder()
                val persistedIds = remember { mutableStateOf(setOf<String>()) }
                val currentIds = state.entries.map(BottomSheetEntry::id).toSet()
                // Drop saved state of entries that are no longer in the stack.
                LaunchedEffect(currentIds) {
                    (persistedIds.value - currentIds).forEach(retainedFrameStates::removeState)
                    // Stores this set so the next change can find which ids were removed.
                    persistedIds.value = currentIds
                }
                // Keyed by entry id, so returning to an earlier entry restores its saved state.
                retainedFrameStates.SaveableStateProvider(presented.id) {
                    presented.content(interactionEnabled)
                }
            }
        }
    }
}
