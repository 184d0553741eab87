package com.calbevex.iplan.app

/**
 * Callers can pass this wherever a (String?, String) -> Unit is expected; a null date is
 * passed on as given.
 */
internal class WeekMoreAction(private val navigator: AppNavigator) : (String?, String) -> Unit {
    override fun invoke(date: String?, weekStart: String) = navigator.weekMore(date, weekStart)
}
