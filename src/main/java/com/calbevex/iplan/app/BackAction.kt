/*
 * Exposes navigator.back() as a plain no-argument function for callers.
 */
package com.calbevex.iplan.app

internal class BackAction(
    private val navigator: AppNavigator,
) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
