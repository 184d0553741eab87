/*
 * Shows one video tutorial in a full-window dialog with a title, a detail, a video area and a row
 * of actions. One VideoTutorialPlayer is kept per tutorial id and content version. It is resumed
 * and paused with the lifecycle, and it is polled through recordProgress while the screen is
 * resumed. Every way out (a dismiss request, a backdrop tap, Close, Next and the catalog link)
 * calls recordProgress before it runs its callback. TutorialVideo attaches a TextureView to the
 * player and shows the cover until a frame arrives, and TutorialDialogBackdrop swaps the window
 * dim for blur where the platform supports it.
 */
package com.calbevex.iplan.feature.guide

import android.content.Context
import android.os.Build
import android.view.TextureView
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.pageWindowInsets
import kotlinx.coroutines.delay

/**
 * Delay between recordProgress polls, so the loop makes at most 20 calls per second while resumed.
 */
private const val ProgressIntervalMs = 50L

/** Translucent white laid over the screen behind the dialog. */
private val BackdropTint = Color.White.copy(alpha = 0.56f)
/**
 * Converted to pixels in TutorialDialogBackdrop and applied only on Android 12 and later.
 */
private val BackdropBlurRadius = 20.dp

/**
 * The catalog link appears only when both counts and onOpenCatalog are given, and nextEnabled
 * affects only the Next button.
 */
@Composable
fun VideoTutorialDialog(
    tutorial: VideoTutorial,
    onWatched: (VideoTutorial) -> Unit,
    onClose: () -> Unit,
    onNext: () -> Unit,
    nextEnabled: Boolean = true,
    @StringRes nextLabel: Int = R.string.video_guide_next,
    counts: String? = null,
    onOpenCatalog: (() -> Unit)? = null,
) {
    // The player is built once per key, so it reads onWatched through this state and calls the
    // latest lambda without being rebuilt when the caller passes a new one.
    val currentOnWatched by rememberUpdatedState(onWatched)
    // A change to either the id or contentVersion builds a new player, while recomposing with the
    // same pair keeps the existing one.
    val player = remember(tutorial.id, tutorial.contentVersion) {
        VideoTutorialPlayer(tutorial.video) { currentOnWatched(tutorial) }
    }
    val owner = LocalLifecycleOwner.current
    val lifecycleState by owner.lifecycle.currentStateAsState()
    // Resumes on ON_RESUME and pauses on ON_PAUSE, and also pauses when the player or owner
    // changes, so an outgoing player is paused before the new one resumes.
    LifecycleResumeEffect(player, owner) {
        player.resume()
        onPauseOrDispose { player.pause() }
    }

    // While resumed, poll playback progress until the player reports it is done.
    LaunchedEffect(player, lifecycleState) {
        // A change in lifecycle state restarts this effect and cancels any running loop, so
        // polling stops on leaving RESUMED and starts afresh on returning.
        if (lifecycleState != Lifecycle.State.RESUMED) return@LaunchedEffect
        // The loop ends once recordProgress returns true, and no more polling happens for this
        // player until lifecycleState changes and relaunches the effect.
        while (!player.recordProgress()) delay(ProgressIntervalMs)
    }
    // This one lambda serves the dismiss request, the backdrop tap and the Close button. It is
    // remembered so all three get a stable callback that captures progress before closing.
    val dismiss = remember(player, onClose) {
        {
            player.recordProgress()
            onClose()
        }
    }
    // The dialog fills the whole window and draws behind the system bars, which is why the card
    // applies pageWindowInsets itself.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Emits no layout and only configures the dialog's window.
        TutorialDialogBackdrop()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Tapping the tinted backdrop closes the dialog.
            Box(
                Modifier.matchParentSize().background(BackdropTint).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = stringResource(R.string.video_guide_close),
                    onClick = dismiss,
                ),
            )
            // maxWidth and maxHeight here are measured after the insets and the CardInset padding,
            // and they size the card.
            BoxWithConstraints(
                Modifier.fillMaxSize().pageWindowInsets().padding(CardInset),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    modifier = Modifier
                        .width(if (minOf(maxWidth, maxHeight) + CardInset * 2 >= TabletMinWidth) minOf(maxWidth, TabletCardWidth) else maxWidth)
                        .heightIn(max = maxHeight),
                    shape = RoundedCornerShape(CardRadius),
                    color = Color.White,
                    shadowElevation = CardElevation,
                ) {
                    // Keying on the id discards the scroll position and the other remembered
                    // column state when the tutorial changes.
                    key(tutorial.id) {
                        Column(Modifier.verticalScroll(rememberScrollState()).padding(CardInset)) {
                            Text(
                                stringResource(tutorial.title),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleLarge,
                                modifier = Modifier.semantics { heading() },
                            )
                            Spacer(Modifier.height(TitleDetailGap))
                            Text(
                                stringResource(tutorial.detail),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.height(ContentGap))
                            TutorialVideo(tutorial, player)
                            Spacer(Modifier.height(ContentGap))
                            // Each action records playback progress before invoking its callback.
                            FlowRow(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(ContentGap, Alignment.End),
                                verticalArrangement = Arrangement.Center,
                                itemVerticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The Spacer's weight takes the row's leftover space, pushing
                                // Close and Next to the end of the line that holds the link.
                                if (onOpenCatalog != null && counts != null) {
                                    // The minimum height gives the text link the same touch height
                                    // as the buttons.
                                    Box(
                                        Modifier.align(Alignment.CenterVertically)
                                            .heightIn(min = ActionHeight)
                                            .clickable(
                                                onClick = remember(player, onOpenCatalog) {
                                                    {
                                                        player.recordProgress()
                                                        onOpenCatalog()
                                                    }
                                                },
                                            ),
                                        contentAlignment = Alignment.CenterStart,
                                    ) {
                                        Text(
                                            counts,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = CountsFontSize,
                                        )
                                    }
                                    Spacer(Modifier.weight(1f))
                                }
                                TextButton(
                                    onClick = dismiss,
                                    modifier = Modifier.heightIn(min = ActionHeight),
                                    contentPadding = PaddingValues(0.dp),
                                ) { Text(stringResource(R.string.video_guide_close), fontSize = ActionFontSize) }
                                // While nextEnabled is false the click never fires, so no progress
                                // is recorded from this button.
                                Button(
                                    onClick = remember(player, onNext) {
                                        {
                                            player.recordProgress()
                                            onNext()
                                        }
                                    },
                                    modifier = Modifier.heightIn(min = ActionHeight),
                                    enabled = nextEnabled,
                                    shape = RoundedCornerShape(VideoRadius),
                                    contentPadding = PaddingValues(horizontal = ActionInset),
                                ) { Text(stringResource(nextLabel), fontSize = ActionFontSize) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TutorialVideo(tutorial: VideoTutorial, player: VideoTutorialPlayer) {
    // With width/height = 0.75 the frame is portrait; a 360 dp card minus 32 dp of padding gives a
    // 328 dp width and about 437 dp of height.
    Box(
        Modifier.fillMaxWidth()
            .aspectRatio(TutorialVideoAspectRatio)
            .clip(RoundedCornerShape(VideoRadius))
            .background(TutorialVideoBackground),
        contentAlignment = Alignment.Center,
    ) {
        // On failure neither the cover nor the TextureView is composed, so the view leaves
        // composition and onRelease runs.
        if (player.failed) {
            Text(stringResource(R.string.video_guide_playback_failed), Modifier.padding(CardInset))
        } else {
            // The cover is declared before the AndroidView, so it sits beneath the transparent
            // TextureView and is dropped once hasFrame is true.
            if (!player.hasFrame) {
                Image(
                    painter = painterResource(tutorial.cover),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // AndroidView calls the factory once when it creates the view, and the player is
            // attached at that point. Remembering it per player keeps the lambda stable across
            // recompositions.
            val create = remember(player) {
                { context: Context ->
                    TextureView(context).apply {
                        // Transparent until frames arrive, so the cover underneath stays visible.
                        isOpaque = false
                        player.attach(this)
                    }
                }
            }
            // When this view leaves composition, because of failure, closing or a change of
            // tutorial id, onRelease calls detach on the player.
            AndroidView(
                factory = create,
                modifier = Modifier.matchParentSize(),
                onRelease = remember(player) { player::detach },
            )
        }
    }
}

@Composable
private fun TutorialDialogBackdrop() {
    val view = LocalView.current
    val density = LocalDensity.current
    // Converted with the current density on each composition, so the pixel radius follows density
    // changes.
    val blurRadius = with(density) { BackdropBlurRadius.roundToPx() }
    // Runs after every successful composition, so the window flags and radius are applied again
    // each time.
    SideEffect {
        // Inside a Compose Dialog the host view's parent provides the window; anywhere else this
        // does nothing.
        val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
        // Drop the platform dim; on Android 12+ blur the content behind the dialog instead.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // FLAG_BLUR_BEHIND and blurBehindRadius need API 31. Below that only the dim is cleared
        // and the BackdropTint layer remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            // The attributes are reassigned so the window picks up the changed radius.
            window.attributes = window.attributes.apply {
                blurBehindRadius = blurRadius
            }
        }
    }
}

/** Width-to-height ratio of the video frame. */
const val TutorialVideoAspectRatio = 0.75f

/** Light gray fill behind the video and its cover. */
val TutorialVideoBackground = Color(0xFFF2F2F7)
/**
 * Serves as the outer card padding, the inner column padding and the margin in the tablet width
 * rule.
 */
private val CardInset = 16.dp
private val TabletCardWidth = 360.dp
/**
 * The width is compared against the smaller window side, so a wide but short landscape phone still
 * gets a full-width card.
 */
private val TabletMinWidth = 600.dp
private val CardRadius = 24.dp
private val CardElevation = 16.dp
/**
 * Shared by the video clip shape and the Next button shape.
 */
private val VideoRadius = 14.dp
private val ContentGap = 10.dp
private val TitleDetailGap = 8.dp
private val CountsFontSize = 12.sp
/**
 * Minimum height for the catalog link, Close and Next.
 */
private val ActionHeight = 44.dp
internal val ActionFontSize = 15.sp
private val ActionInset = 16.dp
