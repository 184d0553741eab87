/*
 * Builds the task order: manual mode sorts by sortOrder then id, and otherwise tasks sort by
 * priority, then creation time, then id.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.feature.task.TaskItem

data class TaskSorting(val manual: Boolean = false, val oldestFirst: Boolean = false) {
    val comparator: Comparator<TaskItem> get() {
        if (manual) return compareBy<TaskItem> { it.sortOrder }.thenBy { it.id }
        return compareBy<TaskItem> { it.priority.sort }.thenComparator { a, b ->
            val l = a.createdAt?.let { if (oldestFirst) it else -it } ?: Double.POSITIVE_INFINITY
            val r = b.createdAt?.let { if (oldestFirst) it else -it } ?: Double.POSITIVE_INFINITY
            compareValues(l, r)
        }.thenBy { it.id }
    }
}
