/*
 * Plain value holding a task's finish outcome and start time; pending defaults to true.
 */
package com.calbevex.iplan.data

data class TaskCompletionFeedback(
    val taskId: String,
    val finished: Boolean,
    val startedAtMillis: Long,
    val pending: Boolean = true,
)
