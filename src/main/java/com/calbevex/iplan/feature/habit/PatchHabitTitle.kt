/*
 * Updates a habit's title through a single-key configuration patch.
 */
package com.calbevex.iplan.feature.habit

import com.calbevex.iplan.data.CoreRepository
import kotlinx.serialization.json.JsonPrimitive

suspend fun CoreRepository.patchHabitTitle(
  id: String,
  value: String,
): String? {
  patchHabitConfiguration(id, mapOf("title" to JsonPrimitive(value)))
  // Returns null after every patch call.
  return null
}
