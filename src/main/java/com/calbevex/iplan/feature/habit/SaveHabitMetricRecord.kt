/*
 * Creates or updates a metric record holding a value, comment and date, then saves it through the
 * repository.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalEntity
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun CoreRepository.saveHabitMetricRecord(
    record: LocalEntity?,
    metric: LocalEntity,
    parsed: Double?,
    commentState: MutableState<String>,
    dateState: MutableLongState,
) {
    // A null record starts a new HabitMetricRecord draft, and the same null check later tells save
    // the item is new.
    val item = record ?: draft(CoreKind.HabitMetricRecord)
    // Keep the stored timestamp when the selected date is unchanged.
    val recordedAt = record?.data?.get("recorded_at")?.takeIf {
        record.number("recorded_at")?.toLong() == dateState.longValue
    } ?: JsonPrimitive(dateState.longValue)
    // A null parsed value is written as JSON null. Unlike the metric name and unit, the comment is
    // stored untrimmed.
    save(
        item.patch(
            mapOf(
                "metric_id" to JsonPrimitive(metric.id),
                "value" to JsonPrimitive(parsed),
                "comment" to JsonPrimitive(commentState.value),
                "recorded_at" to recordedAt,
            ),
        ),
        record == null,
    )
}
