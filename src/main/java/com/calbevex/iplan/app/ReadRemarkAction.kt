/*
 * Wraps the navigator's readRemark as a no-argument function that returns a String.
 */
package com.calbevex.iplan.app

internal class ReadRemarkAction(private val navigator: AppNavigator) : () -> String {
    override fun invoke() = navigator.readRemark()
}
