/*
 * Function object that captures a list entity, its tasks, the current sorting, the store and a
 * revision. A later call with a new sorting and a manual flag passes all of these to saveSorting.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.task.TaskItem

private class TaskListPanelSortingSaver(
    private val entity: LocalEntity,
    private val tasks: List<TaskItem>,
    private val sorting: TaskSorting,
    private val store: LocalDataStore,
    private val revision: Long,
) : (TaskSorting, Boolean) -> Unit {
    override fun invoke(newSorting: TaskSorting, manual: Boolean) {
        saveSorting(entity, tasks, sorting, store, revision, newSorting, manual)
    }
}
