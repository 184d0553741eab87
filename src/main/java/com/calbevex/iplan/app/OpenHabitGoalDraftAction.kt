/*
 * Passes a habit goal draft string straight to navigator.openHabitGoalDraft.
 */
package com.calbevex.iplan.app

internal class OpenHabitGoalDraftAction(
    private val navigator: AppNavigator,
) : (String) -> Unit {
    override fun invoke(draft: String) {
        navigator.openHabitGoalDraft(draft)
    }
}
