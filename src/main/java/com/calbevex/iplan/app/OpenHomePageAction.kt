/*
 * Forwards the requested HomePage to navigator.openHomePage as a function value.
 */
package com.calbevex.iplan.app

internal class OpenHomePageAction(
    private val navigator: AppNavigator,
) : (HomePage) -> Unit {
    override fun invoke(page: HomePage) {
        navigator.openHomePage(page)
    }
}
