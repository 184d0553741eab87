/*
 * Adapts navigator.openCalendar into a function taking the calendar route to open.
 */
package com.calbevex.iplan.app

internal class OpenCalendarAction(
    private val navigator: AppNavigator,
) : (CalendarRoute) -> Unit {
    override fun invoke(route: CalendarRoute) {
        navigator.openCalendar(route)
    }
}
