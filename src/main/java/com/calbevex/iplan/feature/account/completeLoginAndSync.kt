package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CoreRepository

/**
 * Same as completeLoginKeepingGuestData except this one also replaces the current cloud view.
 */
suspend fun CoreRepository.completeLoginAndSync() = completeLogin(
    migrateGuestData = true,
    replaceCurrentCloudView = true,
)
