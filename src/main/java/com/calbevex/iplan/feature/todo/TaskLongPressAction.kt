/*
 * Binds one task's id to the long-press selection callback as a no-argument action.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.feature.task.TaskItem

private class TaskLongPressAction(
    private val onLongSelect: (String) -> Unit,
    private val task: TaskItem,
) : () -> Unit {
    override fun invoke() { onLongSelect(task.id) }
}
