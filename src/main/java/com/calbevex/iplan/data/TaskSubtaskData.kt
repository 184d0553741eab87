package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

// 子任务数据
@Serializable
data class TaskSubtaskData(
    val uuid: String,
    val task_id: String?,
    val title: String,
    val is_finished: Boolean,
    val sort_order: Long
)
