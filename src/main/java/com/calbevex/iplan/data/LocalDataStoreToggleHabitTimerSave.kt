/*
 * Saves a stopped habit session by passing it to the repository's saveHabitTimer.
 */
package com.calbevex.iplan.data

internal suspend fun toggleHabitTimerSave(
    repository: CoreRepository,
    stopped: RunningHabitSession,
) {
    repository.saveHabitTimer(stopped)
}
