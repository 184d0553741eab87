/*
 * Routes a tap on one task's id to the selection callback while selecting, or otherwise to the
 * task callback. The selecting flag is fixed when this action is built.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.feature.task.TaskItem

private class TaskTapAction(
    private val selecting: Boolean,
    private val onSelect: (String) -> Unit,
    private val task: TaskItem,
    private val onTask: (String) -> Unit,
) : () -> Unit {
    override fun invoke() { (if (selecting) onSelect else onTask)(task.id) }
}
