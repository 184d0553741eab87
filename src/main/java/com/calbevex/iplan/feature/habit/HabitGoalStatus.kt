/*
 * Pairs a goal entity with a JSON status object in one immutable value.
 */
package com.calbevex.iplan.feature.habit

import com.calbevex.iplan.data.LocalEntity
import kotlinx.serialization.json.JsonObject

internal data class HabitGoalStatus(
    val goal: LocalEntity,
    val status: JsonObject,
)
