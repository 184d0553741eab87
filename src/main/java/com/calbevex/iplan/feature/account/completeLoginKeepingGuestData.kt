package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CoreRepository

/**
 * Migrates guest data but does not replace the current cloud view.
 */
suspend fun CoreRepository.completeLoginKeepingGuestData() = completeLogin(
    migrateGuestData = true,
    replaceCurrentCloudView = false,
)
