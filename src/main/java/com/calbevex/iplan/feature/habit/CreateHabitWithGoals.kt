package com.calbevex.iplan.feature.habit

import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalEntity
import kotlinx.serialization.json.JsonPrimitive

// Creates the habit with its draft goals and returns the repository's result.
suspend fun CoreRepository.createHabitWithDraftGoals(
  fields: Map<String, JsonPrimitive>,
  draftGoals: List<LocalEntity>,
): String? {
  // Fields and draft goals go in one repository call, not two separate writes.
  return createHabitWithGoals(fields, draftGoals)
}
