/*
 * Passes the given field map unchanged to the habit's configuration patch, keyed by id.
 */
package com.calbevex.iplan.feature.habit

import com.calbevex.iplan.data.CoreRepository
import kotlinx.serialization.json.JsonPrimitive

suspend fun CoreRepository.saveHabitFields(
  id: String,
  fields: Map<String, JsonPrimitive>,
) {
  patchHabitConfiguration(id, fields)
}
