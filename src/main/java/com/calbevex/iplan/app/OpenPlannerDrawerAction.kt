/*
 * Opens the captured planner drawer from a suspend function value, suspending while
 * DrawerState.open runs.
 */
package com.calbevex.iplan.app

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

internal class OpenPlannerDrawerAction(
    private val plannerDrawer: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        plannerDrawer.open()
    }
}
