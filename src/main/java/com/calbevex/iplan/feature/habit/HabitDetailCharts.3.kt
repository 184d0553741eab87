package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.LocalDate
import android.icu.text.Collator
import android.icu.text.RuleBasedCollator

private val MetricCardGap = 12.dp
private val MetricAddHeight = 48.dp
private val MetricAddSize = 16.sp
@Composable
fun HabitDetailMetrics(habit: LocalEntity, today: LocalDate, actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    val preferences = LocalAppPreferences.current
    val onOpenRecordSheet = rememberOpenHabitMetricRecordSheet()
    val range = preferences.habitDetailMetricRange
    // Window ends today inclusive, so 7 days starts at today minus 6 and spans exactly dayCount
    // dates.
    val rangeStart = today.minusDays((range.dayCount - 1).toLong())
    val locale = LocalConfiguration.current.locales[0]
    // Keyed on locale as well as data, so a language change re-sorts the names.
    val metrics = remember(snapshot, habit.id, locale) {
        // Sort by name with numeric-aware collation, then by id for a stable order.
        val collator = Collator.getInstance(locale) as RuleBasedCollator
        // Numeric collation compares digit runs by value, so "Metric 2" sorts before "Metric 10";
        // the setter exists only on RuleBasedCollator, hence the cast.
        collator.setNumericCollation(true)
        snapshot.related(CoreKind.HabitMetric, "habit_id", habit.id)
            .sortedWith(compareBy<LocalEntity, String>(collator) { it.text("name") }.thenBy { it.id })
    }
    HabitDetailRangeHeader(
        titleResId = R.string.habit_custom_metric_function,
        selected = range,
        ranges = HabitDetailMetricRange.entries,
        labelResId = HabitDetailMetricRange::labelResId,
        onSelect = preferences::updateHabitDetailMetricRange,
    )
    val color = habitColor(habit, HabitCardGreen)
    metrics.forEach { metric ->
        key(metric.id) {
            Spacer(Modifier.height(MetricCardGap))
            // Range is a key beside rangeStart so the per-day values are rebuilt whenever the
            // window length or start changes.
            val days = remember(snapshot, metric.id, rangeStart, range.ordinal) {
                habitCardMetricDays(
                    snapshot.related(CoreKind.HabitMetricRecord, "metric_id", metric.id),
                    rangeStart,
                    range.dayCount,
                )
            }
            HabitDetailMetricCard(
                metric = metric,
                days = days,
                rangeStart = rangeStart,
                today = today,
                dayCount = range.dayCount,
                locale = locale,
                color = color,
                onOpen = remember(actions, metric) {
                    {
                        actions.openEntity(
                            PageId.MetricRecords,
                            metric.id,
                        )
                    }
                },
                onRecord = remember(onOpenRecordSheet, metric) {
                    {
                        onOpenRecordSheet(
                            metric.id,
                            null,
                        )
                    }
                },
            )
        }
    }
    // Always added, so with no metrics the add button still sits one gap below the header.
    Spacer(Modifier.height(MetricCardGap))
    Box(
        Modifier
            .fillMaxWidth()
            .height(MetricAddHeight)
            .clickable(role = Role.Button, onClick = remember(actions, habit) { { actions.openEntity(PageId.MetricEditor, habit.id) } }),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.habit_metric_add),
            color = IPlanColors.actionBlue,
            style = TextStyle(fontSize = MetricAddSize, fontWeight = FontWeight.SemiBold),
        )
    }
}
