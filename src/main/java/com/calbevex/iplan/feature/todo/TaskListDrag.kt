/*
 * Tracks one drag of a task row: start records it, moveBy accumulates movement, clear ends it.
 * taskId, position and drop are Compose state, so readers recompose on change; the other fields
 * are plain.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class TaskListDrag {
    var taskId by mutableStateOf<String?>(null)
    var sourceGroup: String? = null
    var origin = Offset.Zero
    var position by mutableStateOf(Offset.Zero)
    var grabOffset = 0f
    var drop by mutableStateOf<TaskSortDrop?>(null)
    val titleBounds = mutableMapOf<String, Rect>()

    fun start(id: String, group: String, at: Offset, grab: Float) {
        taskId = id
        sourceGroup = group
        position = at
        grabOffset = grab
    }

    fun moveBy(amount: Offset) {
        position += amount
    }

    /**
     * origin, position, grabOffset and titleBounds keep their values; the next start overwrites
     * position and grabOffset.
     */
    fun clear() {
        taskId = null
        sourceGroup = null
        drop = null
    }
}
