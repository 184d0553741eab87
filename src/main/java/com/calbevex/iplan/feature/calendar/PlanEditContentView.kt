/*
 * Builds the scrollable edit panel for a plan: a grouped section for renaming and recoloring, a
 * date wheel row, and a red delete button. The view keeps no state of its own apart from the
 * scroll position. The caller owns the name, color, range and preview, and must pass changed
 * values back in. The single enabled flag gates the two grouped rows and the delete button, and is
 * also handed to PlanDateWheelRow.
 */
package com.calbevex.iplan.feature.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.theme.AppColor

@Composable
internal fun PlanEditContentView(
    name: String,
    color: Int,
    range: CalendarRange,
    preview: CalendarRange?,
    enabled: Boolean,
    onRename: () -> Unit,
    onColor: () -> Unit,
    onDelete: () -> Unit,
    onPreview: (CalendarRange?) -> Unit,
    onCommit: (CalendarRange, CalendarRange) -> Unit,
    onPickDate: (Boolean) -> Unit
) {
    // Vertical scrolling keeps every row reachable when the panel is taller than its space. The
    // spacing between children reuses the inset used for the vertical padding.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = CalendarPanelMetrics.pageInset, vertical = CalendarPanelMetrics.panelInset),
        verticalArrangement = Arrangement.spacedBy(CalendarPanelMetrics.panelInset),
        horizontalAlignment = Alignment.Start
    ) {
        SuperItemGroup {
            SuperItemRow("重命名", SuperItemType.RightTextWithArrow(name, onClick = onRename), enabled = enabled)
            ItemDivider()
            // Color(Int) reads the stored Int as ARGB, so the swatch shows exactly the value the
            // caller passes in.
            SuperItemRow("设置颜色", SuperItemType.Color(Color(color), onClick = onColor), enabled = enabled)
        }
        // Date editing happens inside PlanDateWheelRow, which receives both the committed range
        // and the optional preview together with all three date callbacks.
        PlanDateWheelRow(range, preview, enabled, onPreview, onCommit, onPickDate)
        // The Text sets its own red color, so the label stays red even when the button is
        // disabled.
        TextButton(onDelete, Modifier.fillMaxWidth().height(CalendarPanelMetrics.rowHeight), enabled = enabled, colors = ButtonDefaults.textButtonColors(contentColor = AppColor.dangerRedColor)) {
            Text("删除", color = AppColor.dangerRedColor, fontSize = CalendarPanelMetrics.valueSize, fontWeight = FontWeight.SemiBold)
        }
    }
}
