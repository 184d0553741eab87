/*
 * Creates or updates a habit metric from the name and unit text states, then hands it to the
 * repository to save.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.runtime.MutableState
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalEntity
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun CoreRepository.saveHabitMetric(metric: LocalEntity?, habit: LocalEntity, nameState: MutableState<String>, unitState: MutableState<String>) {
    // A null metric means a new HabitMetric draft is patched and save receives true; otherwise the
    // given entity is patched and save receives false. Name and unit are trimmed, so " kg " is
    // stored as "kg".
    save(
        (metric ?: draft(CoreKind.HabitMetric)).patch(
            mapOf(
                "habit_id" to JsonPrimitive(habit.id),
                "name" to JsonPrimitive(nameState.value.trim()),
                "unit" to JsonPrimitive(unitState.value.trim()),
            ),
        ),
        metric == null,
    )
}
