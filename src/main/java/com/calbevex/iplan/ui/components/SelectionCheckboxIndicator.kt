/*
 * Draws a fixed-size selection mark on a Canvas. When checked, it draws a filled circle with a
 * white check stroke; when unchecked, the mode decides between an outlined circle and nothing at
 * all. Every size, color and path point comes from SelectionCheckboxMetrics, with path points
 * given as fractions of the canvas size.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
fun SelectionCheckboxIndicator(
    checked: Boolean,
    mode: SuperItemType.Checkbox.Mode =
        SuperItemType.Checkbox.Mode.Multiple,
) {
    // The draw code runs in DrawScope, so size is the canvas size in pixels and toPx converts the
    // Dp stroke widths using the current density.
    val drawIndicator: DrawScope.() -> Unit =
        remember(checked, mode) {
            {
                if (checked) {
                    drawCircle(SelectionCheckboxMetrics.selected)
                    // Each point scales by the canvas width and height. At density 1 the 22 by 22
                    // canvas gives a start near (5.94, 11.22), a bend at (9.68, 14.74) and an end
                    // at (16.5, 7.26).
                    val check = Path().apply {
                        moveTo(size.width * SelectionCheckboxMetrics.CheckStartX, size.height * SelectionCheckboxMetrics.CheckStartY)
                        lineTo(size.width * SelectionCheckboxMetrics.CheckBendX, size.height * SelectionCheckboxMetrics.CheckBendY)
                        lineTo(size.width * SelectionCheckboxMetrics.CheckEndX, size.height * SelectionCheckboxMetrics.CheckEndY)
                    }
                    drawPath(
                        path = check,
                        color = Color.White,
                        style =
                            Stroke(
                                width =
                                    SelectionCheckboxMetrics.checkStroke
                                        .toPx(),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                    )
                } else if (mode.showsUncheckedCircle) {
                    // A stroke is centered on the circle's outline, so the radius shrinks by half
                    // the stroke width to keep the ring inside the canvas. At density 1 that is
                    // (22 - 1.4) / 2 = 10.3.
                    val strokeWidth =
                        SelectionCheckboxMetrics.circleStroke
                            .toPx()
                    drawCircle(
                        SelectionCheckboxMetrics.unselected,
                        radius = (size.minDimension - strokeWidth) / 2f,
                        style = Stroke(strokeWidth),
                    )
                }
            }
        }

    // The draw lambda is cached per checked state and mode.
    Canvas(Modifier.size(SelectionCheckboxMetrics.side), drawIndicator)
}
