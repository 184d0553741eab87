/*
 * Acts as a disposable-effect body. When the effect is disposed, it removes this task's title
 * bounds from the shared drag map, so drag-start hit testing no longer finds that task.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.calbevex.iplan.feature.task.TaskItem

private class TitleBoundsDisposer(
    private val drag: TaskListDrag,
    private val task: TaskItem,
) : (DisposableEffectScope) -> DisposableEffectResult
{
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        object : DisposableEffectResult {
            override fun dispose() { drag.titleBounds.remove(task.id) }
        }
}
