/*
 * Delegates straight to setTaskCompletion with the requested finished state.
 */
package com.calbevex.iplan.data

internal suspend fun CoreRepository.toggleTaskCompletion(id: String, finished: Boolean): TaskCompletionResult =
    setTaskCompletion(id, finished)
