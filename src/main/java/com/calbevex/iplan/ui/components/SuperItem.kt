/*
 * Provides shared building blocks for list-style screens: a full-width card that groups rows, an
 * inset divider between rows, and a titled modal bottom sheet. Rows passed to SuperItemGroup are
 * handed as column content to IPlanCard. ItemDivider takes its side inset from SuperItemMetrics.
 * The bottom sheet lays out the title and the caller's content in one padded, evenly spaced
 * column.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.ui.theme.AppColor
import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun SuperItemGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is appended after the caller's modifier, so the card always spans the available
    // width.
    IPlanCard(
        modifier = modifier.fillMaxWidth(),
        content = content,
    )
}

@Composable
fun ItemDivider(
    thickness: Dp = IPlanDimensions.borderWidth,
    color: Color = IPlanColors.border,
) {
    // The padding shortens the line at both ends by 16.dp; on a 360.dp card it draws 328.dp.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = SuperItemMetrics.horizontalInset),
        thickness = thickness,
        color = color,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IPlanBottomSheet(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With the partially expanded state skipped, the sheet opens straight to full height and hides
    // without a half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = IPlanColors.paper,
        scrimColor = AppColor.backgroundScrim,
    ) {
        // navigationBarsPadding sits inside the 20.dp padding, so the last content stays above the
        // system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
            )
            // Caller content shares this Column, so the 12.dp gap also applies between the title
            // and each child.
            content()
        }
    }
}
