/*
 * Repository operation handing a set of task ids and one JSON action to a single mutateTasks call.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.json.JsonObject

internal class MutateTasks(
    private val ids: Set<String>,
    private val action: JsonObject,
) {
    suspend operator fun invoke(repository: CoreRepository) {
        repository.mutateTasks(ids, action)
    }
}
