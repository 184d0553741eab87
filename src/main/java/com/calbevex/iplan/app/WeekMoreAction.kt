package com.calbevex.iplan.app

/**
 * Callers can pass this wherever a (String?, String) -> Unit is expected; a null plannerId is
 * passed on as given.
 */
internal class WeekMoreAction(private val navigator: AppNavigator) : (String?, String) -> Unit {
    override fun invoke(plannerId: String?, remark: String) = navigator.weekMore(plannerId, remark)
}
