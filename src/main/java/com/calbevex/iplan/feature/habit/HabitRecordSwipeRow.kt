/*
 * Renders one record row that slides sideways under a horizontal drag to uncover a red delete
 * button at its end edge. It also draws its share of a rounded, bordered group, with outer corners
 * only on the first and last rows. The slide distance lives in offsetPx, clamped between zero and
 * the reveal width. Drags write offsetPx directly, while settleTo animates it to a resting point.
 * Open or closed is owned by the caller through swipeOpen and onSwipeOpenChange: revealTo hands
 * changes upward, and a LaunchedEffect animates whenever swipeOpen changes. requestDelete, used by
 * the button and by an accessibility action, closes the row before calling onRequestDelete.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.ItemDivider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Length of every settle animation, whether it starts from a swipeOpen change, a released drag or
 * a delete request.
 */
private const val RecordSwipeSettleMillis = 200
private val RecordCornerRadius = 10.dp
private val RecordGroupBorderColor = Color(0xFFEEEEEE)
private val RecordDividerThickness = 1.dp
private val RecordDividerColor = Color.Black.copy(alpha = 0.035f)
/**
 * Serves both as the farthest the row can slide and as the delete button's width, so a fully open
 * row uncovers exactly the button.
 */
private val RecordDeleteWidth = 76.dp
/**
 * Gap kept between the delete button and the row's top, end and bottom edges; it is also
 * subtracted from the offset before any of the button shows.
 */
private val RecordDeleteInset = 2.dp
private val RecordDeleteTextSize = 12.sp
private val RecordDeleteColor = Color(0xFFE35D67)
/**
 * Fling threshold in dp per second; it is converted to pixels per second below and compared with
 * the velocity given when a drag stops.
 */
private val RecordSwipeVelocity = 500.dp

/**
 * first and last choose which corners are rounded and whether the border closes at that edge; last
 * also drops the bottom divider. canDelete gates dragging, the button's click and the
 * accessibility action. deleteLabel is both the button text and the action's name.
 */
@Composable
fun HabitRecordSwipeRow(
    height: Dp,
    first: Boolean,
    last: Boolean,
    deleteLabel: String,
    canDelete: Boolean,
    swipeOpen: Boolean,
    onSwipeOpenChange: (Boolean) -> Unit,
    onRequestDelete: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Density is read on every composition, so a density change gives a new pixel width, and the
    // effect below restarts because it is keyed on this value.
    val revealWidthPx = with(density) { RecordDeleteWidth.toPx() }
    // At a density of 2, this is 1000 px/s and the reveal is 152px. Releasing at 80px with no
    // fling opens the row, while releasing at 100px while flinging toward closed at 1200 px/s
    // closes it.
    val velocityPx = with(density) { RecordSwipeVelocity.toPx() }
    // Reversing drag deltas in right-to-left layouts keeps dragging toward the start edge as the
    // opening gesture in both directions.
    val reverseLayout = LocalLayoutDirection.current == LayoutDirection.Rtl
    val scope = rememberCoroutineScope()
    // Distance the content is shifted toward the start edge, in pixels: zero is closed and
    // revealWidthPx is fully open.
    var offsetPx by remember { mutableFloatStateOf(0f) }
    // Holds the running settle animation, so a new settle or a drag start can cancel it before
    // anything else writes the offset.
    var animationJob by remember { mutableStateOf<Job?>(null) }
    // In a left-to-right layout, a leftward drag gives a negative delta, which raises the offset.
    // Clamping stops the row at fully closed and fully open, so overdragging has no effect.
    val dragState = rememberDraggableState { deltaPx ->
        offsetPx = (offsetPx - deltaPx).coerceIn(0f, revealWidthPx)
    }
    // Only the outer ends of a group get rounded corners; a middle row stays square so adjacent
    // rows join flush.
    val topCorner = if (first) RecordCornerRadius else 0.dp
    val bottomCorner = if (last) RecordCornerRadius else 0.dp
    val shape = RoundedCornerShape(
        topStart = topCorner,
        topEnd = topCorner,
        bottomStart = bottomCorner,
        bottomEnd = bottomCorner,
    )

    // Also runs on first composition, so a row created with swipeOpen true slides open from zero.
    // The animation runs in the remembered scope and is tracked through animationJob, not tied to
    // this effect.
    LaunchedEffect(swipeOpen, revealWidthPx) {
        settleTo(
            scope = scope,
            jobState = { animationJob },
            setJob = { animationJob = it },
            offsetPx = { offsetPx },
            setOffset = { offsetPx = it },
            target = if (swipeOpen) revealWidthPx else 0f,
        )
    }

    val rowModifier = Modifier
        .fillMaxWidth()
        .height(height)
        .clip(shape)
        .background(Color.White)
        .drawWithCache {
            // The stroke is centered on the path, so insetting by half its width keeps the whole
            // line inside the clipped row; for example, a 2px stroke sits on a path 1px inside
            // each edge.
            val stroke = IPlanDimensions.borderWidth.toPx()
            val inset = stroke / 2f
            // Shrinking the radius by the same inset makes the stroke follow the clip's curve;
            // coerceAtLeast keeps square corners at zero rather than a negative radius.
            val top = (topCorner.toPx() - inset).coerceAtLeast(0f)
            val bottom = (bottomCorner.toPx() - inset).coerceAtLeast(0f)
            // Rows inside a group push the border outside the open edges so only the group's outline shows.
            val path = Path().apply {
                addRoundRect(
                    RoundRect(
                        left = inset,
                        top = if (first) inset else -stroke,
                        right = size.width - inset,
                        bottom = size.height + if (last) -inset else stroke,
                        topLeftCornerRadius = CornerRadius(top),
                        topRightCornerRadius = CornerRadius(top),
                        bottomRightCornerRadius = CornerRadius(bottom),
                        bottomLeftCornerRadius = CornerRadius(bottom),
                    )
                )
            }

            // Drawing the border after the children keeps the sliding content and the delete
            // button from covering it.
            onDrawWithContent {
                drawContent()
                drawPath(path, RecordGroupBorderColor, style = Stroke(stroke))
            }
        }
        .draggable(
            state = dragState,
            orientation = Orientation.Horizontal,
            enabled = canDelete,
            onDragStarted = { animationJob?.cancel() },
            onDragStopped = { velocity ->
                // A fast fling decides on its own; otherwise open once past half the reveal width.
                val shouldOpen = velocity < -velocityPx ||
                    (velocity <= velocityPx && offsetPx >= revealWidthPx / 2f)
                revealTo(
                    scope = scope,
                    jobState = { animationJob },
                    setJob = { animationJob = it },
                    offsetPx = { offsetPx },
                    setOffset = { offsetPx = it },
                    revealWidthPx = revealWidthPx,
                    open = shouldOpen,
                    swipeOpen = swipeOpen,
                    onSwipeOpenChange = onSwipeOpenChange,
                )
            },
            reverseDirection = reverseLayout,
        )

    Box(modifier = rowModifier) {
        // The delete button is composed only while the row is at least partly open, so a closed
        // row has no button to hit.
        if (offsetPx > 0f) {
            // Padding trims this 78dp box to a 76dp area on the end side, so the modifiers after
            // it see a width equal to the reveal width.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(RecordDeleteWidth + RecordDeleteInset)
                    .fillMaxHeight()
                    .padding(
                        top = RecordDeleteInset,
                        end = RecordDeleteInset,
                        bottom = RecordDeleteInset,
                    )
                    .graphicsLayer {
                        // Fades in with the slide: at half the reveal width the button is drawn at
                        // half opacity.
                        alpha = (offsetPx / revealWidthPx).coerceIn(0f, 1f)
                    }
                    .drawWithContent {
                        // Only the part uncovered by the sliding row is drawn.
                        val visibleWidth =
                            (offsetPx - RecordDeleteInset.toPx()).coerceIn(0f, size.width)
                        // Modifier.offset and CenterEnd mirror in RTL, but clip coordinates do
                        // not. For example, a 76dp box with a 30dp offset keeps 48..76dp in LTR
                        // and 0..28dp in RTL.
                        val deleteStart = if (reverseLayout) 0f else size.width - visibleWidth
                        val deleteEnd = if (reverseLayout) visibleWidth else size.width

                        // This clip sits before the clip and background modifiers, so it limits
                        // the red fill as well as the label to the uncovered strip.
                        clipRect(
                            left = deleteStart,
                            top = 0f,
                            right = deleteEnd,
                            bottom = size.height,
                        ) {
                            this@drawWithContent.drawContent()
                        }
                    }
                    .clip(RoundedCornerShape(RecordCornerRadius))
                    .background(RecordDeleteColor)
                    .then(
                        if (canDelete && offsetPx >= revealWidthPx) {
                            // Clicking is enabled only at full reveal; the clamp and the settle
                            // targets both land exactly on revealWidthPx, so a fully open row
                            // always passes this test.
                            Modifier.clickable(role = Role.Button) {
                                requestDelete(
                                    onRequestDelete = onRequestDelete,
                                    swipeOpen = swipeOpen,
                                    revealWidthPx = revealWidthPx,
                                    onSwipeOpenChange = onSwipeOpenChange,
                                    scope = scope,
                                    jobState = { animationJob },
                                    setJob = { animationJob = it },
                                    offsetPx = { offsetPx },
                                    setOffset = { offsetPx = it },
                                )
                            }
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = deleteLabel,
                    color = Color.White,
                    fontSize = RecordDeleteTextSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }

        // Content moves by the negated offset. Modifier.offset mirrors x in right-to-left layouts,
        // so the same value moves it toward the start edge either way.
        Box(
            modifier = Modifier
                .offset { IntOffset((-offsetPx.roundToInt()), 0) }
                .fillMaxSize()
                .semantics(mergeDescendants = true) {
                    if (canDelete) {
                        // Offers deletion to users who cannot swipe; it is present whenever
                        // canDelete is set, even while the row is closed.
                        customActions = listOf(
                            CustomAccessibilityAction(deleteLabel) {
                                requestDelete(
                                    onRequestDelete = onRequestDelete,
                                    swipeOpen = swipeOpen,
                                    revealWidthPx = revealWidthPx,
                                    onSwipeOpenChange = onSwipeOpenChange,
                                    scope = scope,
                                    jobState = { animationJob },
                                    setJob = { animationJob = it },
                                    offsetPx = { offsetPx },
                                    setOffset = { offsetPx = it },
                                )
                                // Reports the action as handled.
                                true
                            },
                        )
                    }
                },
            content = content,
        )

        // Every row but the last gets a hairline along its bottom edge to separate it from the
        // next row; the last row's bottom is closed by the border instead.
        if (!last) {
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                ItemDivider(
                    thickness = RecordDividerThickness,
                    color = RecordDividerColor,
                )
            }
        }
    }
}

/**
 * Cancels any running settle and starts a 200 ms eased animation from the live offset to target,
 * writing each frame through setOffset. initialVelocity is zero, so a fling's speed does not carry
 * into the motion. The new Job is stored so that later calls and drag starts can cancel it. The
 * getter and setter lambdas let this top-level function read and write the composable's state.
 */
private fun settleTo(
    scope: CoroutineScope,
    jobState: () -> Job?,
    setJob: (Job?) -> Unit,
    offsetPx: () -> Float,
    setOffset: (Float) -> Unit,
    target: Float,
) {
    jobState()?.cancel()
    setJob(
        scope.launch {
            animate(
                initialValue = offsetPx(),
                targetValue = target,
                initialVelocity = 0f,
                animationSpec = tween(
                    durationMillis = RecordSwipeSettleMillis,
                    easing = LinearOutSlowInEasing,
                ),
            ) { value, _ ->
                setOffset(value)
            }
        }
    )
}

private fun revealTo(
    scope: CoroutineScope,
    jobState: () -> Job?,
    setJob: (Job?) -> Unit,
    offsetPx: () -> Float,
    setOffset: (Float) -> Unit,
    revealWidthPx: Float,
    open: Boolean,
    swipeOpen: Boolean,
    onSwipeOpenChange: (Boolean) -> Unit,
) {
    // A state change is handed to the caller; the effect on swipeOpen then animates.
    if (swipeOpen != open) {
        onSwipeOpenChange(open)
        return
    }

    // When swipeOpen already matches, the keyed effect will not rerun, so the row must settle
    // here. Otherwise a drag released part way, say at 30px on a closed row, would stay at 30px.
    settleTo(
        scope = scope,
        jobState = jobState,
        setJob = setJob,
        offsetPx = offsetPx,
        setOffset = setOffset,
        target = if (open) revealWidthPx else 0f,
    )
}

/**
 * Shared by the button's click and the accessibility action. It closes the row first: an open row
 * asks the caller to clear swipeOpen, while a closed row settles its offset straight to zero.
 */
private fun requestDelete(
    onRequestDelete: () -> Unit,
    swipeOpen: Boolean,
    revealWidthPx: Float,
    onSwipeOpenChange: (Boolean) -> Unit,
    scope: CoroutineScope,
    jobState: () -> Job?,
    setJob: (Job?) -> Unit,
    offsetPx: () -> Float,
    setOffset: (Float) -> Unit,
) {
    revealTo(
        scope = scope,
        jobState = jobState,
        setJob = setJob,
        offsetPx = offsetPx,
        setOffset = setOffset,
        revealWidthPx = revealWidthPx,
        open = false,
        swipeOpen = swipeOpen,
        onSwipeOpenChange = onSwipeOpenChange,
    )
    // Deletion is requested at once, without waiting for the close animation to finish.
    onRequestDelete()
}
