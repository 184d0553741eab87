/*
 * Exposes navigator.openVideoTutorials as a no-argument function for callers to invoke.
 */
package com.calbevex.iplan.app

internal class OpenVideoTutorialsAction(
    private val navigator: AppNavigator,
) : () -> Unit {
    override fun invoke() {
        navigator.openVideoTutorials()
    }
}
