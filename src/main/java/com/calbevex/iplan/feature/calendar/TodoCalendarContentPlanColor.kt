/*
 * Changes a task-list plan's color by saving a patched copy of its stored record, then returns the
 * color as decimal text.
 */
package com.calbevex.iplan.feature.calendar

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalDataStore
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun CoreRepository.savePlanColor(
    store: LocalDataStore,
    id: String,
    color: Int
): String {
    // This throws IllegalStateException if the id is no longer in the current snapshot.
    val target =
        checkNotNull(store.snapshot.find(CoreKind.TaskList, id)) { "计划已删除" }
    save(target.patch(mapOf("color" to JsonPrimitive(color))), false)
    return color.toString()
}
