/*
 * Wraps caller content in a modal bottom sheet that opens fully expanded. A fixed header holds a
 * centered one-line title and a close button at the start. The close button and the sheet's own
 * dismiss request both call onDismiss. The content sits below the header in a full-width box with
 * a bottom gap.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.ui.theme.AppColor
import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun PopupContainerView(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The sheet opens fully expanded, without the partially expanded step.
    val sheetState =
        rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the top corners are rounded, while the bottom corners stay square where the sheet meets
    // the lower screen edge.
    val shape =
        RoundedCornerShape(
            topStart = PopupContainerMetrics.cornerRadius,
            topEnd = PopupContainerMetrics.cornerRadius,
            bottomStart = 0.dp,
            bottomEnd = 0.dp,
        )

    // Passing null as dragHandle removes the default handle, so the header is the sheet's first
    // row. A scrim tap, back press or downward swipe reaches onDismissRequest.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = shape,
        containerColor = IPlanColors.paper,
        scrimColor = AppColor.backgroundScrim,
        dragHandle = null,
    ) {
        // Header: centered title with a close button at the start.
        Box(
            Modifier
                .fillMaxWidth()
                .height(IPlanDimensions.topBarHeight)
                .padding(horizontal = IPlanDimensions.pageInset, vertical = 0.dp),
        ) {
            // The title inset applies to both sides, so the text stays centered while its ends
            // keep clear of the start area used by the close button. Text longer than one line
            // ends in an ellipsis.
            Text(
                title,
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = PopupContainerMetrics.titleInset, vertical = 0.dp),
                style =
                    MaterialTheme.typography.titleLarge.copy(
                        fontSize = IPlanDimensions.topBarTitleFontSize, fontWeight = FontWeight.SemiBold, lineHeight = IPlanDimensions.topBarTitleLineHeight,
                    ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This button comes after the title in the same Box, so it is drawn on top of it. Its
            // single action calls onDismiss directly, the same callback the sheet uses.
            IPlanButtonGroup(
                actions =
                    listOf(
                        ButtonAction(title = "关闭", icon = AppIcon.Close, onClick = onDismiss),
                    ),
                buttonSide = IPlanDimensions.topButtonSide,
                modifier = Modifier.align(Alignment.CenterStart),
            )
        }
        Box(
            Modifier
                .fillMaxWidth()
                .padding(bottom = IPlanDimensions.gap),
        ) {
            content()
        }
    }
}
