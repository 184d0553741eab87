/*
 * Run when the enclosing lifecycle effect stops or is disposed, it calls onBackground on the
 * update controller.
 */
package com.calbevex.iplan.app

import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import com.calbevex.iplan.feature.update.AndroidUpdateController

internal class PlanAppStopOrDispose(
    private val updates: AndroidUpdateController,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        updates.onBackground()
    }
}
