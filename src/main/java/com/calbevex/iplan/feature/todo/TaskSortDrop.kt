/*
 * Describes dropping a task before or after an anchor task within a group.
 */
package com.calbevex.iplan.feature.todo

data class TaskSortDrop(
    val taskId: String,
    val anchorId: String,
    val groupId: String,
    val after: Boolean,
)
