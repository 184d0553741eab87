/*
 * Writes a new or edited task item back as TaskData together with its subtask rows.
 * requireTaskRows supplies the stored entity and, for an existing task, the item as last read from
 * the snapshot. saveValue compares against that item, so an unchanged date keeps its stored number
 * instead of being parsed again. Finished, start and end strings are converted to seconds only
 * when the task is new or the value changed. The built data, the subtasks and isNew then go to
 * saveTask.
 */
package com.calbevex.iplan.data

import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.feature.task.TaskPriority
import com.calbevex.iplan.feature.task.toTaskItem
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.serialization.json.Json

internal suspend fun CoreRepository.saveTaskBody(isNew: Boolean, store: LocalDataStore, item: TaskItem) {
    // Fails when an edited task's row is no longer in the snapshot. A new task starts from a draft
    // with no previous item, so every date gets parsed.
    val original = requireTaskRows(store, item, isNew)
    // Copying over the decoded stored data keeps any fields the item does not carry.
    val data = Json.decodeFromJsonElement(TaskData.serializer(), original.entity.data)
    // For priority, Both sets is_important and is_urgent to true, Important sets only
    // is_important, and any other value leaves both false.
    val nextData = data.copy(
        uuid = item.id,
        task_list_id = item.listId,
        name = item.title.trim(),
        description = item.remark,
        is_finished = item.finished,
        finished_at = item.finishedAt.saveValue(isNew, original.existing?.finishedAt, original.entity, "finished_at") { LocalDateTime.parse(it).seconds() },
        planned_at = item.start.saveValue(isNew, original.existing?.start, original.entity, "planned_at") { LocalDate.parse(it).seconds() },
        planned_end_at = item.end.saveValue(isNew, original.existing?.end, original.entity, "planned_end_at") { LocalDate.parse(it).seconds() },
        is_important = item.priority == TaskPriority.Important || item.priority == TaskPriority.Both,
        is_urgent = item.priority == TaskPriority.Urgent || item.priority == TaskPriority.Both,
    )
    // Blank titles are dropped before indexing, so titles "a", "", "b" get sort_order 0 and 1.
    val subtasks = item.subtasks
        .filter { it.title.isNotBlank() }
        .mapIndexed { index, subtask ->
            val entity = store.snapshot.find(CoreKind.TaskSubtask, subtask.id) ?: draft(CoreKind.TaskSubtask)
            // A subtask id that is not in the snapshot starts from a fresh draft row.
            Json.decodeFromJsonElement(TaskSubtaskData.serializer(), entity.data).copy(
                uuid = subtask.id,
                task_id = item.id,
                title = subtask.title.trim(),
                is_finished = subtask.finished,
                sort_order = index.toLong(),
            )
        }
    saveTask(nextData, subtasks, isNew)
}

private suspend fun CoreRepository.requireTaskRows(store: LocalDataStore, item: TaskItem, isNew: Boolean): TaskRows {
    val entity = if (isNew) draft(CoreKind.Task) else store.snapshot.find(CoreKind.Task, item.id)
    if (entity == null) error("任务已删除")
    // The item is rebuilt from the snapshot so that saveValue can compare old dates with new ones.
    return TaskRows(entity, if (isNew) null else entity.toTaskItem(store.snapshot))
}

// An existing task whose value did not change keeps the stored number under [key].
private fun String?.saveValue(
    isNew: Boolean,
    previous: String?,
    entity: LocalEntity,
    key: String,
    toSeconds: (String) -> Double,
): Double? = if (this == previous && !isNew) entity.number(key) else this?.let(toSeconds)

private data class TaskRows(
    val entity: LocalEntity,
    val existing: TaskItem?,
)
