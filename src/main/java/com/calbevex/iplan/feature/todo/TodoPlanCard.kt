package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.theme.IPlanColors

/**
 * Takes both callbacks from the caller, which applies them to the whole card surface, so any press
 * on the card reports either a click or a long click and nothing else.
 */
@Composable
internal fun TodoPlanCard(
    data: TodoPlanCardData,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The card height is fixed, so the header row, up to two primary lines and the bottom row must
    // all fit in it after the inset padding.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(TodoListMetrics.planHeight)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            ),
        shape = RoundedCornerShape(TodoListMetrics.planRadius),
        color = Color.White,
        border = BorderStroke(IPlanDimensions.borderWidth, IPlanColors.border)
    ) {
        // The Box stacks its children in order, so the watermark is drawn first and the text
        // column paints over it.
        Box {
            // A null watermark skips the Canvas entirely. When it is present, its value only
            // decides whether a mark is drawn; the shape depends on the status and the colour on
            // watermarkColor.
            data.status.watermark?.let {
                Canvas(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(
                            top = TodoListMetrics.watermarkTop,
                            end = TodoListMetrics.watermarkRight
                        )
                        .size(TodoListMetrics.watermarkSide)
                ) {
                    val watermarkColor = data.status.watermarkColor
                    // Every coordinate and the stroke width are fractions of the canvas size, so
                    // the mark scales with watermarkSide. For example, a 40 px side gives a 4 px
                    // stroke.
                    val stroke = size.width * 0.10f
                    // Completed gets a tick made of two round-capped lines that share the point
                    // (0.18 to 0.42, 0.52 to 0.73) and then run up to (0.84, 0.27) of the canvas.
                    if (data.status == TodoPlanStatus.Completed) {
                        drawLine(
                            color = watermarkColor,
                            start = Offset(size.width * 0.18f, size.height * 0.52f),
                            end = Offset(size.width * 0.42f, size.height * 0.73f),
                            strokeWidth = stroke,
                            cap = androidx.compose.ui.graphics.StrokeCap.Round
                        )
                        drawLine(
                            color = watermarkColor,
                            start = Offset(size.width * 0.42f, size.height * 0.73f),
                            end = Offset(size.width * 0.84f, size.height * 0.27f),
                            strokeWidth = stroke,
                            cap = androidx.compose.ui.graphics.StrokeCap.Round
                        )
                    } else {
                        // Every other status gets two right-pointing chevrons. Index 0 starts at x
                        // = 0.18w and index 1 at x = 0.54w. Each runs from (x, 0.22h) to its tip
                        // at (x + 0.25w, 0.50h) and back to (x, 0.78h), so the second tip sits at
                        // 0.79w.
                        repeat(2) { index ->
                            val x = size.width * (0.18f + index * 0.36f)
                            drawLine(
                                color = watermarkColor,
                                start = Offset(x, size.height * 0.22f),
                                end = Offset(x + size.width * 0.25f, size.height * 0.50f),
                                strokeWidth = stroke,
                                cap = androidx.compose.ui.graphics.StrokeCap.Round
                            )
                            drawLine(
                                color = watermarkColor,
                                start = Offset(x + size.width * 0.25f, size.height * 0.50f),
                                end = Offset(x, size.height * 0.78f),
                                strokeWidth = stroke,
                                cap = androidx.compose.ui.graphics.StrokeCap.Round
                            )
                        }
                    }
                }
            }

            // The column fills the card minus planInset and stacks its rows from the top down.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(TodoListMetrics.planInset),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot is a circle of dotSide filled with data.color.
                    Box(
                        modifier = Modifier
                            .size(TodoListMetrics.dotSide)
                            .background(data.color, CircleShape)
                    )
                    Spacer(Modifier.width(TodoListMetrics.dotGap))
                    // A weight of 1f gives the title whatever width is left after the dot, both
                    // gaps and the status pill are measured. A long title is therefore cut to one
                    // ellipsized line instead of pushing the pill out.
                    Text(
                        text = data.list.title,
                        modifier = Modifier.weight(1f),
                        fontSize = TodoListMetrics.titleSize,
                        color = Color(0xBF000000),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(TodoListMetrics.titleGap))
                    // The pill has a fixed height, and its width follows the status text plus
                    // statusInset on each side.
                    Box(
                        modifier = Modifier
                            .height(TodoListMetrics.statusHeight)
                            .background(data.status.background, RoundedCornerShape(TodoListMetrics.statusRadius))
                            .padding(horizontal = TodoListMetrics.statusInset),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = data.status.title,
                            fontSize = TodoListMetrics.statusSize,
                            color = data.status.foreground,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                Spacer(Modifier.height(TodoListMetrics.planPrimaryGap))
                // The whole primary string is appended first. Then every run of Unicode numeric
                // characters is given planNumberSize, which overrides planPrimarySize for that
                // range only. For "Read 12 pages" the match range is 5..6, and the style covers 5
                // until 7, because addStyle takes an exclusive end, hence last + 1.
                val primaryText = buildAnnotatedString {
                    append(data.primary)
                    Regex("\\p{N}+").findAll(data.primary).forEach { match ->
                        addStyle(
                            SpanStyle(fontSize = TodoListMetrics.planNumberSize),
                            match.range.first,
                            match.range.last + 1
                        )
                    }
                }
                // The primary text keeps at most two lines and ellipsizes beyond that.
                Text(
                    text = primaryText,
                    fontSize = TodoListMetrics.planPrimarySize,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // This weighted spacer takes up all the height left over, which pins the dates and
                // counts row to the bottom of the card.
                Spacer(Modifier.weight(1f))
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Counts may use at most 48% of the row width, so at 300 dp they are capped at
                    // 144 dp and the dates keep the rest.
                    val countMaxWidth = maxWidth * 0.48f
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(TodoListMetrics.titleGap),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // The dates take the remaining width through their weight and shrink to
                        // one ellipsized line when space runs short.
                        Text(
                            text = data.dates,
                            modifier = Modifier.weight(1f),
                            fontSize = TodoListMetrics.planSecondarySize,
                            color = Color(0x66000000),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // When counts is empty, no second child is added. spacedBy then inserts no
                        // gap, and the dates span the full row.
                        if (data.counts.isNotEmpty()) {
                            Text(
                                text = data.counts,
                                modifier = Modifier.widthIn(max = countMaxWidth),
                                fontSize = TodoListMetrics.planSecondarySize,
                                color = Color(0x66000000),
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
