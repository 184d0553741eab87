/*
 * A kotlinx-serializable period plan whose property names become the serialized keys; only uuid
 * and created_at are non-null.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class PeriodPlanData(
    val uuid: String,
    val project_id: String?,
    val task_list_id: String?,
    val start_at: Double?,
    val end_at: Double?,
    val created_at: Double,
)
