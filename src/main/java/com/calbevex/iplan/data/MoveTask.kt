/*
 * Repository operation that reschedules one task, passing null when no date string is given.
 */
package com.calbevex.iplan.data

import java.time.LocalDate

internal class MoveTask(
    private val id: String,
    private val date: String?,
) {
    suspend operator fun invoke(repository: CoreRepository) {
        repository.schedule(id, date?.let(LocalDate::parse))
    }
}
