/*
 * Opens the task with the given id through navigator.openTask.
 */
package com.calbevex.iplan.app

internal class OpenTaskAction(
    private val navigator: AppNavigator,
) : (String) -> Unit {
    override fun invoke(taskId: String) {
        navigator.openTask(taskId)
    }
}
