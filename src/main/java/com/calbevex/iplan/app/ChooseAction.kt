/*
 * Adapts navigator.choose to a function type, forwarding picker kind, key and value unchanged.
 */
package com.calbevex.iplan.app

internal class ChooseAction(
    private val navigator: AppNavigator,
) : (PickerKind, String, String) -> Unit {
    override fun invoke(kind: PickerKind, key: String, value: String) {
        navigator.choose(kind, key, value)
    }
}
