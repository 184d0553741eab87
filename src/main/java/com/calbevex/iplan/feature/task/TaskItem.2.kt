package com.calbevex.iplan.feature.task

import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Every field has a default, so decoding accepts missing keys, and an absent id gets a new random
 * UUID on each decode.
 */
@Serializable
data class TaskItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val priority: TaskPriority = TaskPriority.None,
    val start: String? = null,
    val end: String? = null,
    val finished: Boolean = false,
    val finishedAt: String? = null,
    val createdAt: Double? = null,
    val sortOrder: Long = 0,
    val quadrantOrder: Long = 0,
    val projectId: String? = null,
    val listId: String? = null,
    val planner: String = "",
    val list: String = "",
    val remark: String = "",
    val subtasks: List<TaskSubtaskItem> = emptyList()
)
