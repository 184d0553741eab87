package com.calbevex.iplan.app

internal class CreateTaskAction(
    private val navigator: AppNavigator,
) : (String?) -> Unit {
    /**
     * A null title is forwarded as is to createTask.
     */
    override fun invoke(title: String?) {
        navigator.createTask(title)
    }
}
