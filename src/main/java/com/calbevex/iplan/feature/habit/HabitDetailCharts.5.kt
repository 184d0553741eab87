package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanIcon
import java.time.LocalDate
import java.util.Locale

// Metric card for habit details: a column with a header row (details button and record
// button) and a metric plot below it.
private val MetricCardHeight = 184.dp
private val MetricCardInset = 12.dp
private val MetricCardCorner = RoundedCornerShape(12.dp)
private val MetricTitleSize = 14.sp
private val MetricUnitSize = 12.sp
private val MetricActionIconSize = 12.dp
private val MetricActionGap = 4.dp
private val MetricActionHeight = 26.dp
private val MetricActionInset = 8.dp
private val MetricActionFill = Color.Black.copy(alpha = 0.04f)
private val MetricActionBorderWidth = 0.5.dp
private val MetricActionBorderColor = Color.Black.copy(alpha = 0.1f)
private val MetricInfoGap = 2.dp
private val MetricArrowSize = 8.dp
private val MetricInfoHeight = 28.dp
private val MetricInfoToActionGap = 8.dp
private val MetricActionShape = RoundedCornerShape(50)
private val MetricChartGap = 6.dp

@Composable
private fun HabitDetailMetricCard(
    metric: LocalEntity,
    days: List<HabitCardMetricDay>,
    firstDay: LocalDate,
    today: LocalDate,
    dayCount: Int,
    locale: Locale,
    tint: Color,
    onDetails: () -> Unit,
    onRecord: () -> Unit,
) {
    // Fixed 184dp height. The plot's weight(1f) takes what is left: 184 − 12 top − 6 bottom − 28
    // header − 6 spacer = 132dp. Changing any of these sizes resizes the plot.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(MetricCardHeight)
                .clip(MetricCardCorner)
                .background(Color.White)
                .padding(
                    start = MetricCardInset,
                    top = MetricCardInset,
                    end = MetricCardInset,
                    bottom = MetricChartGap,
                ),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(MetricInfoHeight),
            horizontalArrangement = Arrangement.spacedBy(MetricInfoToActionGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Name, unit and chevron form one details target filling the remaining width and the
            // full header height.
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(role = Role.Button, onClick = onDetails),
                horizontalArrangement = Arrangement.spacedBy(MetricInfoGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize so the unit and
                // chevron stay visible. A short name does not stretch, so the chevron sits right
                // after the text.
                Text(
                    text = metric.text("name"),
                    modifier = Modifier.weight(1f, fill = false),
                    color = habitCardInk,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style =
                        TextStyle(
                            fontSize = MetricTitleSize,
                            fontWeight = FontWeight.SemiBold,
                        ),
                )
                // An empty unit adds no Text at all, so spacedBy inserts no extra gap before the
                // chevron.
                metric.text("unit").takeIf(String::isNotEmpty)?.let { unit ->
                    Text(
                        text = unit,
                        color = habitCardSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style =
                            TextStyle(
                                fontSize = MetricUnitSize,
                                fontWeight = FontWeight.Medium,
                            ),
                    )
                }
                HabitDetailChevron(
                    modifier = Modifier.size(MetricArrowSize),
                    tint = habitCardSecondary,
                )
            }
            // Order matters: clip precedes background and clickable so the fill and ripple follow
            // the pill shape. Padding follows clickable so the inset is part of the touch area.
            // RoundedCornerShape(50) is 50 percent, giving fully round ends.
            Row(
                modifier =
                    Modifier
                        .height(MetricActionHeight)
                        .clip(MetricActionShape)
                        .background(MetricActionFill)
                        .border(MetricActionBorderWidth, MetricActionBorderColor, MetricActionShape)
                        .clickable(role = Role.Button, onClick = onRecord)
                        .padding(horizontal = MetricActionInset),
                horizontalArrangement = Arrangement.spacedBy(MetricActionGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The adjacent Text labels the button, so the icon has no description of its own.
                IPlanIcon(
                    icon = AppIcon.Add,
                    contentDescription = null,
                    modifier = Modifier.size(MetricActionIconSize),
                    tint = habitCardInk,
                )
                Text(
                    text = stringResource(R.string.habit_metric_record_add_data),
                    color = habitCardInk,
                    maxLines = 1,
                    style =
                        TextStyle(
                            fontSize = MetricUnitSize,
                            fontWeight = FontWeight.SemiBold,
                        ),
                )
            }
        }
        Spacer(Modifier.height(MetricChartGap))
        // The plot receives onDetails too, so tapping it opens the same details as the header
        // title.
        HabitDetailMetricPlot(
            days = days,
            firstDay = firstDay,
            today = today,
            dayCount = dayCount,
            locale = locale,
            tint = tint,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
            onDetails = onDetails,
        )
    }
}
