/*
 * Suspends once with yield, letting other coroutines run, then calls onFinished.
 */
package com.calbevex.iplan.data

import kotlinx.coroutines.yield

internal suspend fun toggleHabitTimerFinish(
    onFinished: () -> Unit,
) {
    yield()
    onFinished()
}
