package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CoreRepository

/**
 * Merges the guest data into the account space.
 */
suspend fun CoreRepository.completeLoginKeepingGuestData() = completeLogin(
    merge = true,
    keepConflicts = false,
)
