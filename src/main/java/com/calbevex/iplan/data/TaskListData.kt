/*
 * Holds one task list's fields as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * Only the two sort fields have defaults, so input without them still decodes, with both left
 * null.
 */
@Serializable
data class TaskListData(
    val uuid: String,
    val project_id: String?,
    val name: String,
    val color: Long?,
    val sort_order: Long,
    val is_inbox: Boolean,
    val is_archived: Boolean,
    val created_at: Double?,
    val sort_mode: String? = null,
    val creation_sort_direction: String? = null,
)
