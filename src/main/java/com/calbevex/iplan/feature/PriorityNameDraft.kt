/*
 * Immutable, serializable value holding a project id, a task priority and a name.
 */
package com.calbevex.iplan.feature

import com.calbevex.iplan.feature.task.TaskPriority
import java.io.Serializable

internal data class PriorityNameDraft(
    val projectId: String,
    val priority: TaskPriority,
    val name: String,
) : Serializable
