/*
 * Renders a scrollable list of plan options that looks like one grouped card. Only the first row
 * gets rounded top corners and only the last row gets rounded bottom corners. A hand-drawn border
 * is joined across the rows so the group shows a single outline. Each row shows its unfinished and
 * completed counts. It acts as either a single-choice checkbox (when showsSelection is true) or a
 * tappable right-text row, and both report the option id through onSelected. An empty list shows
 * one empty-state item whose wording depends on showsSelection.
 */
package com.calbevex.iplan.feature.task

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.theme.IPlanColors

internal val PlanSelectionSheetHeight = 360.dp

@Composable
internal fun PlanSelectionContentView(
    options: List<PlanSelectionOption>,
    enabled: Boolean,
    selectedId: String? = null,
    showsSelection: Boolean = true,
    onSelected: (String) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(PlanSelectionInset)
    ) {
        // An empty list still reaches itemsIndexed below, which then adds nothing, so the empty
        // state is the only item.
        if (options.isEmpty()) {
            item {
                if (showsSelection) {
                    EmptyState("暂无可分配的计划", "当前计划本没有未归档计划。")
                } else {
                    EmptyState("暂无移动目标", "当前计划本没有可用的收集箱或计划。")
                }
            }
        }
        // Rows are keyed by option.id, so ids must be unique within the list, because LazyColumn
        // rejects duplicate keys.
        itemsIndexed(options, key = { _, option -> option.id }) { index, option ->
            val firstRadius = if (index == 0) IPlanDimensions.cardRadius else 0.dp
            // With a single option, index 0 is also lastIndex, so both radii apply and that row
            // becomes a fully rounded card.
            val lastRadius = if (index == options.lastIndex) IPlanDimensions.cardRadius else 0.dp
            Surface(
                modifier = Modifier.fillMaxWidth().drawWithCache {
                    val widthPx = IPlanDimensions.borderWidth.toPx()
                    // A stroke is centred on its path, so insetting by half the width keeps the
                    // whole line inside the row. The radii shrink by the same amount so the line
                    // follows the Surface's corner curve. For example, a 2px border gives an inset
                    // of 1px and turns a 12px radius into 11px.
                    val inset = widthPx / 2f
                    val topRadius = CornerRadius((firstRadius.toPx() - inset).coerceAtLeast(0f))
                    val bottomRadius = CornerRadius((lastRadius.toPx() - inset).coerceAtLeast(0f))
                    // Inner rows extend the outline past their top/bottom edges so the clip hides those lines,
                    // leaving one continuous border around the whole group.
                    val path = Path().apply {
                        addRoundRect(
                            RoundRect(
                                left = inset,
                                top = if (index == 0) inset else -widthPx,
                                right = size.width - inset,
                                bottom = if (index == options.lastIndex) size.height - inset else size.height + widthPx,
                                topLeftCornerRadius = topRadius,
                                topRightCornerRadius = topRadius,
                                bottomRightCornerRadius = bottomRadius,
                                bottomLeftCornerRadius = bottomRadius
                            )
                        )
                    }
                    onDrawWithContent {
                        // The border is drawn after the content so it sits on top of the row's
                        // background and divider.
                        drawContent()
                        // Clipping to the row bounds hides the top and bottom edges that inner
                        // rows push out to -widthPx and height + widthPx, so only their left and
                        // right sides stay visible.
                        clipRect(0f, 0f, size.width, size.height) {
                            drawPath(path, IPlanColors.border, style = Stroke(widthPx))
                        }
                    }
                },
                shape = RoundedCornerShape(firstRadius, firstRadius, lastRadius, lastRadius),
                color = IPlanColors.card
            ) {
                Column {
                    SuperItemRow(
                        title = option.title,
                        type = if (showsSelection) {
                            // checked compares against selectedId, so a null selectedId leaves
                            // every box unchecked.
                            SuperItemType.Checkbox(
                                checked = option.id == selectedId,
                                onCheckedChange = { onSelected(option.id) },
                                mode = SuperItemType.Checkbox.Mode.Single
                            )
                        } else {
                            SuperItemType.RightText(onClick = { onSelected(option.id) })
                        },
                        subtitle = "未完成 ${option.unfinishedCount} · 已完成 ${option.completedCount}",
                        enabled = enabled
                    )
                    // Dividers go only between rows, because the last row's bottom border closes
                    // the group.
                    if (index < options.lastIndex) ItemDivider()
                }
            }
        }
    }
}

/**
 * Applied as content padding around the whole list, so it also surrounds the empty state.
 */
private val PlanSelectionInset = 16.dp
