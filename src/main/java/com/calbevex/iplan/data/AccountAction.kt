/*
 * Runs one suspend operation on the store's repository, then updates cloud state and calls
 * onSuccess only if both succeed. A failure records its message in the store, and in every case
 * the busy flag is cleared and the store refreshed.
 */
package com.calbevex.iplan.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class AccountAction(
    private val operation: suspend (CoreRepository) -> Unit,
    private val store: LocalDataStore,
    private val onSuccess: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            operation(store.repository)
            store.updateCloudState()
            onSuccess()
        } catch (error: CancellationException) {
            // Rethrown before the generic catch so cancellation is never recorded as an account
            // error.
            throw error
        } catch (error: Exception) {
            store.setError(error.message ?: "账号操作未完成")
            // A failing cloud state update after an error is ignored, cancellation is not.
            try {
                store.updateCloudState()
            } catch (updateError: Exception) {
                if (updateError is CancellationException) throw updateError
            }
        } finally {
            store.setAccountBusy(false)
            store.refresh()
        }
    }
}
