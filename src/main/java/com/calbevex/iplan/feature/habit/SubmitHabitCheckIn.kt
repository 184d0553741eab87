/*
 * Creates or updates a habit check-in for the selected date with an optional note, then saves it.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalEntity
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun CoreRepository.submitHabitCheckIn(existing: LocalEntity?, habit: LocalEntity, date: MutableLongState, note: MutableState<String>) {
    val item = existing ?: draft(CoreKind.HabitCheckIn)
    // Keep the stored timestamp when the selected date is unchanged.
    val checkedAt = existing?.data?.get("check_in_at")?.takeIf { existing.number("check_in_at")?.toLong() == date.longValue }
        ?: JsonPrimitive(date.longValue)
    // A note that is blank after trimming becomes JSON null rather than an empty string.
    val noteValue = note.value.trim().takeIf { it.isNotBlank() }
    // save receives true only when no existing check-in was passed in.
    save(item.patch(mapOf("habit_id" to JsonPrimitive(habit.id), "check_in_at" to checkedAt, "note" to (noteValue?.let(::JsonPrimitive) ?: JsonNull))), existing == null)
}
