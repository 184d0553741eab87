/*
 * Records a habit check-in by drafting a check-in entity, patching in the habit reference and
 * time, then saving it through the repository.
 */
package com.calbevex.iplan.feature.habit

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalEntity
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive

suspend fun CoreRepository.saveHabitCheckIn(habit: LocalEntity, time: Instant) {
    val entity = draft(CoreKind.HabitCheckIn).patch(
        mapOf(
            "habit_id" to JsonPrimitive(habit.id),
            // Stored in seconds since the epoch.
            "check_in_at" to JsonPrimitive(time.toEpochMilli() / 1_000.0),
        )
    )
    save(entity, true)
}
