/*
 * Inverts the subtask's current is_finished flag and saves the patched entity, passing false to
 * save.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.json.JsonPrimitive

internal suspend fun toggleSubtaskSave(
    repository: CoreRepository,
    child: LocalEntity,
) {
    repository.save(child.patch(mapOf("is_finished" to JsonPrimitive(!child.flag("is_finished")))), false)
}
