/*
 * Patches only the habit's "color" configuration key, and a null next is written as JSON null.
 */
package com.calbevex.iplan.feature.habit

import com.calbevex.iplan.data.CoreRepository
import kotlinx.serialization.json.JsonPrimitive

suspend fun CoreRepository.patchHabitColor(
  id: String,
  next: Int?,
) {
  patchHabitConfiguration(id, mapOf("color" to JsonPrimitive(next)))
}
