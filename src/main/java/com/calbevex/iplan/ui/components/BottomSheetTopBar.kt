/*
 * Draws a full-width bar of fixed height with a one-line centered title, a leading back or close
 * button and an optional trailing button. Both buttons go through IPlanButtonGroup with the same
 * button side size. The single enabled flag gates both buttons, so a caller can lock the whole bar
 * at once.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun BottomSheetTopBar(
    title: String,
    button: BottomSheetTopBarButton,
    enabled: Boolean,
    onClick: () -> Unit,
    trailingAction: ButtonAction?
) {
    // Any button value other than Back gets the close label and icon.
    val isBack = button == BottomSheetTopBarButton.Back
    Box(
        modifier = Modifier.fillMaxWidth().height(IPlanDimensions.topBarHeight).padding(horizontal = IPlanDimensions.pageInset)
    ) {
        // The title is centered on its own, with room left for a button on either side.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = IPlanDimensions.topButtonSide + IPlanDimensions.gap),
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = IPlanDimensions.topBarTitleFontSize, fontWeight = FontWeight.SemiBold, lineHeight = IPlanDimensions.topBarTitleLineHeight
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // This is drawn after the title, so it sits on top wherever the two overlap. The title's
        // side padding of button side plus gap keeps them apart.
        IPlanButtonGroup(
            listOf(
                ButtonAction(
                    title = if (isBack) "返回" else "关闭",
                    icon = if (isBack) AppIcon.Back else AppIcon.Close,
                    enabled = enabled,
                    onClick = onClick
                )
            ),
            modifier = Modifier.align(Alignment.CenterStart),
            buttonSide = IPlanDimensions.topButtonSide
        )
        if (trailingAction != null) {
            // The trailing button is usable only when both the bar-wide flag and its own flag are
            // true. copy leaves the caller's action object unchanged.
            IPlanButtonGroup(
                listOf(trailingAction.copy(enabled = enabled && trailingAction.enabled)),
                modifier = Modifier.align(Alignment.CenterEnd),
                buttonSide = IPlanDimensions.topButtonSide
            )
        }
    }
}
