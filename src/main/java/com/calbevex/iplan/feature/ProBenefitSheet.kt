/*
 * Shows a modal bottom sheet that advertises one paid benefit: an illustration, a title and a
 * description in a scrolling area, with a full-width unlock button below it. The caller supplies
 * the content and two callbacks. Dismiss requests pass through a guard that ignores them while the
 * unlock path is running. Pressing unlock sets a local flag, animates the sheet closed in a
 * coroutine, and calls onUnlock only if the sheet ended up hidden, so onDismiss is not called for
 * a close that the unlock path started.
 */
package com.calbevex.iplan.feature

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbevex.iplan.ui.theme.AppColor
import com.calbevex.iplan.ui.theme.IPlanColors

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Share of the available height that the content column takes through fillMaxHeight, so 0.5 gives
 * half of it.
 */
private const val BenefitSheetHeightFraction = 0.5f
/**
 * The handle is clipped with a corner radius equal to HandleHeight, which is 5dp. That is more
 * than half of the 5dp height, so the handle is drawn as a pill.
 */
val HandleWidth = 36.dp
val HandleHeight = 5.dp
val HandleTop = 7.dp
val HandleBottom = 6.dp

private val BenefitInset = 20.dp
private val IllustrationHeight = 176.dp
private val IllustrationCorner = 18.dp
private val IllustrationTitleGap = 18.dp
private val TitleMessageGap = 8.dp
private val ContentBottom = 16.dp
private val ActionTop = 12.dp
private val ActionBottom = 12.dp
private val ActionHeight = 52.dp
private val ActionCorner = 14.dp
private val BenefitTitleSize = 22.sp
private val BenefitMessageSize = 15.sp
private val ActionTextSize = 17.sp
private val ActionOrange = Color(0xFFD69540)

@Composable
fun ProBenefitSheet(
    @DrawableRes image: Int,
    title: String,
    description: String,
    unlockLabel: String,
    onDismiss: () -> Unit,
    onUnlock: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to expanded, and hide() moves it directly to
    // hidden with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // The click coroutine reads onUnlock through this state, so it calls the newest lambda passed
    // in a recomposition, not the one captured when the button was pressed.
    val latestUnlock by rememberUpdatedState(onUnlock)
    // This flag both mutes dismiss requests and disables the button. It stays true after a
    // successful hide, so a second press cannot start another unlock.
    var unlocking by remember { mutableStateOf(false) }
    // Dismiss requests are ignored while the unlock flow is hiding the sheet.
    val requestDismiss = remember(onDismiss) {
        {
            if (!unlocking) onDismiss()
        }
    }

    ModalBottomSheet(
        onDismissRequest = requestDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
        scrimColor = AppColor.backgroundScrim,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(top = HandleTop, bottom = HandleBottom)
                    .size(width = HandleWidth, height = HandleHeight)
                    .clip(RoundedCornerShape(HandleHeight))
                    .background(Color.LightGray),
            )
        },
    ) {
        // The bottom padding keeps the button ActionBottom above the sheet's lower edge inside the
        // half-height column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(BenefitSheetHeightFraction)
                .padding(start = BenefitInset, top = 0.dp, end = BenefitInset, bottom = ActionBottom),
        ) {
            // weight(1f) gives the scrolling content whatever height is left after the spacer and
            // the button. A long description then scrolls instead of pushing the button out of
            // view.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = ContentBottom),
            ) {
                // Crop fills the fixed 176dp height at full width and trims the edges that
                // overflow instead of leaving empty bands. The null contentDescription marks the
                // image as decorative.
                Image(
                    painter = painterResource(image),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IllustrationHeight)
                        .clip(RoundedCornerShape(IllustrationCorner)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(IllustrationTitleGap))
                Text(
                    text = title,
                    color = Color.Black,
                    fontSize = BenefitTitleSize,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(TitleMessageGap))
                Text(
                    text = description,
                    color = IPlanColors.secondary,
                    fontSize = BenefitMessageSize,
                )
            }

            Spacer(Modifier.height(ActionTop))
            Button(
                onClick = {
                    unlocking = true
                    scope.launch {
                        try {
                            // hide() suspends until the animation ends. If it is cancelled, the
                            // flag is reset so the button and dismissal work again, and the
                            // exception is rethrown so the coroutine still ends as cancelled.
                            sheetState.hide()
                        } catch (e: CancellationException) {
                            unlocking = false
                            throw e
                        }
                        // onUnlock runs only if the sheet is really gone once hide() returns.
                        // Otherwise the flag is cleared and the sheet stays usable.
                        if (!sheetState.isVisible) {
                            latestUnlock()
                        } else {
                            unlocking = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = ActionHeight),
                enabled = !unlocking,
                shape = RoundedCornerShape(ActionCorner),
                colors = ButtonDefaults.buttonColors(containerColor = ActionOrange, contentColor = Color.White),
            ) {
                // Color.Unspecified lets the text take the button's content color, which is white
                // here.
                Text(unlockLabel, color = Color.Unspecified, fontSize = ActionTextSize, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
