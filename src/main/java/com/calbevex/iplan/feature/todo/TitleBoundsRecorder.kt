/*
 * Stores this task's latest title rectangle in the shared drag map, which drag start hit-tests
 * against.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.ui.geometry.Rect

import com.calbevex.iplan.feature.task.TaskItem

private class TitleBoundsRecorder(
    private val drag: TaskListDrag,
    private val task: TaskItem,
) : (Rect) -> Unit {
    override fun invoke(bounds: Rect) { drag.titleBounds[task.id] = bounds }
}
