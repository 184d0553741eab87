/*
 * Shows a scrollable column of three choice rows for manual sorting: switch to the previous order,
 * keep the current order, or cancel. Each row forwards its click to the matching callback.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType

@Composable
internal fun ManualSortingContentView(
    enabled: Boolean,
    onUsePrevious: () -> Unit,
    onUseCurrent: () -> Unit,
    onCancel: () -> Unit
) {
    // Padding comes after verticalScroll, so the insets sit inside the scrolled content rather
    // than around the viewport.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = IPlanDimensions.pageInset)
            .padding(bottom = IPlanDimensions.gap)
    ) {
        SuperItemRow(
            "切换到以前的顺序",
            SuperItemType.RightText(onClick = onUsePrevious),
            "列表将按上次手动排序的结果展示",
            enabled = enabled
        )
        ItemDivider()
        SuperItemRow(
            "沿用现在的顺序",
            SuperItemType.RightText(onClick = onUseCurrent),
            "保持现在的顺序，在此基础上进行手动排序",
            enabled = enabled
        )
        ItemDivider()
        // The enabled parameter is not passed here, so cancel stays clickable even when the other
        // two rows are disabled.
        SuperItemRow("取消", SuperItemType.RightText(onClick = onCancel))
    }
}
