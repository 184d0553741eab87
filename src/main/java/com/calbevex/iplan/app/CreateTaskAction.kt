package com.calbevex.iplan.app

internal class CreateTaskAction(
    private val navigator: AppNavigator,
) : (String?) -> Unit {
    /**
     * A null date is forwarded as is to createTask.
     */
    override fun invoke(date: String?) {
        navigator.createTask(date)
    }
}
