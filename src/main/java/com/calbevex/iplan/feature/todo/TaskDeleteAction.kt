/*
 * Binds one task's id to the delete callback as a no-argument action.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.feature.task.TaskItem

private class TaskDeleteAction(
    private val onDelete: (String) -> Unit,
    private val task: TaskItem,
) : () -> Unit {
    override fun invoke() { onDelete(task.id) }
}
