/*
 * Calls the same store.dismissError as DismissErrorAction, as a separate no-argument function.
 */
package com.calbevex.iplan.app

import com.calbevex.iplan.data.LocalDataStore

internal class DismissErrorConfirmAction(
    private val store: LocalDataStore,
) : () -> Unit {
    override fun invoke() {
        store.dismissError()
    }
}
