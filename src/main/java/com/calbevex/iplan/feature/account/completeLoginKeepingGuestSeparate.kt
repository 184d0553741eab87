package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CoreRepository

/**
 * Opens the account space; the guest data stays in its own space.
 */
suspend fun CoreRepository.completeLoginKeepingGuestSeparate() = completeLogin(
    merge = false,
    keepConflicts = false,
)
