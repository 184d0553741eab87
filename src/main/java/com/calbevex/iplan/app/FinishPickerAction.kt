/*
 * Forwards a picker result unchanged to navigator.finishPicker as a function value.
 */
package com.calbevex.iplan.app

internal class FinishPickerAction(
    private val navigator: AppNavigator,
) : (PickerResult) -> Unit {
    override fun invoke(result: PickerResult) {
        navigator.finishPicker(result)
    }
}
