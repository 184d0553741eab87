/*
 * Suspending extension that asks for a sync by calling the repository's requestSync.
 */
package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CoreRepository

suspend fun CoreRepository.requestSyncFromAccount() = requestSync()
