/*
 * Repository operation that deletes one task by its id.
 */
package com.calbevex.iplan.data

internal class DeleteTask(
    private val id: String,
) {
    suspend operator fun invoke(repository: CoreRepository) {
        repository.delete(CoreKind.Task, id)
    }
}
