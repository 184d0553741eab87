/*
 * Supplies a checked-state override for one task: the feedback's finished value while that
 * feedback is pending and names this task, otherwise null.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.data.TaskCompletionFeedback
import com.calbevex.iplan.feature.task.TaskItem

internal class CheckedOverride(
    private val completionFeedback: () -> TaskCompletionFeedback?,
    private val task: TaskItem,
) : () -> Boolean? {
    override fun invoke(): Boolean? =
        completionFeedback()
            ?.takeIf { it.pending && it.taskId == task.id }
            ?.finished
}
