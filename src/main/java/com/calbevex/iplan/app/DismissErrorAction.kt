/*
 * Exposes LocalDataStore.dismissError as a no-argument function for callers to invoke.
 */
package com.calbevex.iplan.app

import com.calbevex.iplan.data.LocalDataStore

internal class DismissErrorAction(
    private val store: LocalDataStore,
) : () -> Unit {
    override fun invoke() {
        store.dismissError()
    }
}
