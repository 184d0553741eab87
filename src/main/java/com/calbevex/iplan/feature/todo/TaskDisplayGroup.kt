/*
 * Holds a titled group of tasks, keyed by id, for display.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.feature.task.TaskItem

data class TaskDisplayGroup(
    val id: String,
    val title: String,
    val tasks: List<TaskItem>
)
