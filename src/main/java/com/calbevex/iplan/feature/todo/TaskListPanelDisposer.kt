/*
 * Compose disposal result that switches selecting off by calling its callback with false.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.runtime.DisposableEffectResult

private class TaskListPanelDisposer(
    private val onSelectingChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onSelectingChanged(false)
    }
}
