/*
 * Builds bottom panels from three composables: a full-screen dialog host with no window dimming,
 * an animated 0..1 progress state, and a frame that fades a scrim and slides the panel by that
 * progress. A caller gets progress from rememberBottomSheetProgress and passes it to
 * BottomSheetFrame, optionally inside BottomSheetDialog. When visible turns false, the progress
 * runs down to 0 and only then calls onHidden, so the caller can remove the sheet after the exit
 * motion. Progress is read inside graphicsLayer blocks, so its changes update the layers without
 * recomposing the frame.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.calbevex.iplan.ui.theme.AppColor

/** Dialogue plein écran sans assombrissement de la fenêtre, destiné aux panneaux bas. */
@Composable
fun BottomSheetDialog(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    // usePlatformDefaultWidth = false lets the content span the screen, and decorFitsSystemWindows
    // = false lets it draw behind the system bars, which is why the frame applies the insets
    // itself.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The window is found only when the view's parent is a DialogWindowProvider; otherwise it
        // is null and the dim is left unchanged.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Runs after every successful composition, so the platform dim stays at zero and only the
        // frame's own scrim darkens the screen.
        SideEffect {
            window?.setDimAmount(0f)
        }
        content()
    }
}

/** Progression 0..1 du panneau, animée selon [visible] ; [onHidden] est appelé une fois le panneau masqué. */
@Composable
fun rememberBottomSheetProgress(
    visible: Boolean,
    session: Int = 0,
    onHidden: () -> Unit
): State<Float> {
    // Starting at 0 makes a first composition with visible = true animate in from the hidden
    // position.
    val progress = remember { Animatable(0f) }
    val latestHidden by rememberUpdatedState(onHidden)
    // A new session value restarts the effect even when visible is unchanged. A key change cancels
    // the running animation, and animateTo resumes from the current value, so a reversal
    // mid-motion does not jump.
    LaunchedEffect(visible, session) {
        progress.animateTo(
            if (visible) 1f else 0f,
            tween(durationMillis = BottomSheetFrameMetrics.MotionMillis, easing = FastOutSlowInEasing)
        )
        // Reached only when the hide animation completes; if a show request cancels it first,
        // onHidden is not called. rememberUpdatedState means the latest lambda runs without
        // restarting the effect.
        if (!visible) latestHidden()
    }
    return progress.asState()
}

/**
 * Cadre commun des panneaux bas ; [content] reçoit la hauteur maximale disponible sous l'en-tête.
 */
@Composable
fun BottomSheetFrame(
    progress: State<Float>,
    showsScrim: Boolean,
    background: Color,
    onScrimClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    headerHeight: Dp = 0.dp,
    paneName: String? = null,
    header: @Composable () -> Unit = {},
    content: @Composable (contentMaxHeight: Dp) -> Unit
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (showsScrim) {
            val interactionSource = remember { MutableInteractionSource() }
            // The scrim's alpha follows progress, and indication = null removes the ripple from
            // its tap-to-dismiss.
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer { alpha = progress.value }
                    .background(AppColor.backgroundScrim)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onScrimClick
                    )
            )
        }
        // Only the top and horizontal insets become padding; the bottom is left so the panel
        // background reaches under the navigation bar, and imePadding lifts the panel above the
        // keyboard.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.systemBars
                        .union(WindowInsets.displayCutout)
                        .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
                )
                .imePadding()
        ) {
            val navigationBarHeight = WindowInsets.navigationBars
                .asPaddingValues()
                .calculateBottomPadding()
            // With maxHeight 800.dp, headerHeight 56.dp and a 48.dp navigation bar, the content
            // gets 696.dp minus topClearance; a negative result is clamped to 0.dp.
            val contentMaxHeight = (maxHeight -
                BottomSheetFrameMetrics.topClearance -
                headerHeight -
                navigationBarHeight).coerceAtLeast(0.dp)
            // For RectangleShape no clip is added, so children are not clipped to the panel
            // bounds.
            val shapeClip = if (shape == RectangleShape) Modifier else Modifier.clip(shape)

            // The shadow comes before the clip so its blur is not cut off. At progress 0.5 the
            // slide offset is half the hidden distance.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .graphicsLayer {
                        // Masqué, le panneau descend de sa hauteur plus l'étendue de son ombre.
                        translationY = (size.height + BottomPanelShadowMetrics.blurRadius.toPx() * BottomPanelShadowMetrics.BlurPaddingScale) *
                            (1f - progress.value)
                    }
                    .bottomPanelShadow()
                    .then(shapeClip)
                    .background(background)
                    .animateContentSize(tween(durationMillis = BottomSheetFrameMetrics.MotionMillis))
                    .semantics { paneName?.let { paneTitle = it } }
                    // Intercepte les touches sur le panneau pour qu'elles n'atteignent pas le voile.
                    .pointerInput(Unit) {
                        // The loop never exits itself; it ends when the pointerInput coroutine is
                        // cancelled with the node.
                        awaitPointerEventScope {
                            while (true) awaitPointerEvent()
                        }
                    }
            ) {
                header()
                content(contentMaxHeight)
                // Reserves the navigation bar height so content sits above the bar while the
                // background fills beneath it.
                Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
            }
        }
    }
}
