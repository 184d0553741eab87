package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CoreRepository

/**
 * Neither migrates guest data nor replaces the current cloud view.
 */
suspend fun CoreRepository.completeLoginDiscardingGuestData() = completeLogin(
    migrateGuestData = false,
    replaceCurrentCloudView = false,
)
