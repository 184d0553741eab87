package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

// 任务数据模型
@Serializable
data class TaskData(
    val uuid: String,                   // 任务UUID
    val task_list_id: String?,                // 待办事项列表UUID
    val name: String,                   // 任务名称
    val description: String,            // 任务描述
    val is_finished: Boolean,           // 任务是否完成
    val created_at: Double?,            // 创建时间（时间戳）
    val finished_at: Double?,           // 完成时间（时间戳）
    val planned_at: Double?,            // 计划开始时间（时间戳）
    val planned_end_at: Double?,        // 计划结束时间（时间戳）
    val is_important: Boolean,          // 是否重要
    val is_urgent: Boolean,             // 是否紧急
    val order4: Long,             // 排序权重
    val sort_order: Long           // 排序权重
)
