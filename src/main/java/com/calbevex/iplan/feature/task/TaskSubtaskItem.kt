/*
 * Serializable subtask record; each new instance gets a random UUID string as its id.
 */
package com.calbevex.iplan.feature.task

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TaskSubtaskItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val finished: Boolean = false,
)
