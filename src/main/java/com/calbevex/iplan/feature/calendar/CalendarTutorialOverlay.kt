/*
 * Draws a full-screen tutorial overlay for the calendar gestures: a dimming scrim with a
 * rectangular cut-out over `target`, and a white card at the bottom whose title and text are
 * picked by `step`. A tap anywhere on the overlay, the back gesture and the card's button all call
 * `onNext`. The composable holds no state, so the caller owns the step count and decides when to
 * remove the overlay.
 */
package com.calbevex.iplan.feature.calendar

import android.graphics.RectF
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import com.calbevex.iplan.ui.theme.AppColor
import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun CalendarTutorialOverlay(
    step: Int,
    target: RectF,
    onNext: () -> Unit
) {
    // While the overlay is composed, back is taken over to advance the tutorial, so back alone
    // does not leave the screen.
    BackHandler(onBack = onNext)
    // The click handler covers the whole box, including the cut-out, so tapping the highlighted
    // area also advances.
    Box(
        Modifier.fillMaxSize().clickable(onClick = onNext),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Even-odd fill dims the whole screen except the target rectangle.
            val hole = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                // With even-odd filling, points inside both rectangles are covered twice and left
                // unpainted. `target` is used as given, so it must already be in this canvas's
                // pixel space. A target off screen leaves the whole screen dimmed.
                addRect(Rect(target.left, target.top, target.right, target.bottom))
            }
            drawPath(hole, AppColor.backgroundScrim)
        }
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(CalendarPanelMetrics.tutorialOuter)
                .background(Color.White, RoundedCornerShape(CalendarPanelMetrics.tutorialRadius))
                .padding(CalendarPanelMetrics.tutorialInset),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // `step` indexes these lists directly, and only 0..3 have entries; the description
            // list below uses the same index.
            Text(
                listOf("滑动创建", "长按修改", "点击进入任务列表", "双指缩放")[step],
                fontSize = CalendarPanelMetrics.tutorialTitleSize
            )
            Spacer(Modifier.height(CalendarPanelMetrics.tutorialGap))
            Text(
                listOf(
                    "在日历空白处左右滑动，选择日期范围后创建计划或任务。",
                    "长按计划条，调整名称、颜色和起止日期。",
                    "点击计划条，进入这个计划的任务列表。",
                    "双指捏合日历，在一到六周之间调整显示密度。"
                )[step],
                color = IPlanColors.secondary,
                fontSize = CalendarPanelMetrics.valueSize
            )
            // This button calls the same `onNext` as a tap or a back press.
            TextButton(onClick = onNext, Modifier.align(Alignment.End)) { Text("下一步") }
        }
    }
}
