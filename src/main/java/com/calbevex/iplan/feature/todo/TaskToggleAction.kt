/*
 * Binds one task's id to the toggle callback as a no-argument action.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.feature.task.TaskItem

private class TaskToggleAction(
    private val onToggle: (String) -> Unit,
    private val task: TaskItem,
) : () -> Unit {
    override fun invoke() { onToggle(task.id) }
}
