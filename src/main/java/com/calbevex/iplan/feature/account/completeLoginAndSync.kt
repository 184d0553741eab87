package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CoreRepository

/**
 * Merges the guest data, keeping the account version where both changed.
 */
suspend fun CoreRepository.completeLoginAndSync() = completeLogin(
    merge = true,
    keepConflicts = true,
)
