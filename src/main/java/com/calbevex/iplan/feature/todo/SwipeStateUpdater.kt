/*
 * Tracks the single open swipe in shared state: opening stores this task's id, and closing sets
 * null whichever id was stored.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.runtime.MutableState

import com.calbevex.iplan.feature.task.TaskItem

private class SwipeStateUpdater(
    private val task: TaskItem,
    private val openSwipeId: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(open: Boolean) {
        openSwipeId.value = if (open) task.id else null
    }
}
