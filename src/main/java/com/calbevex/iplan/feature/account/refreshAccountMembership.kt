/*
 * Suspending extension that forwards a membership refresh to the repository's refreshMembership.
 */
package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CoreRepository

suspend fun CoreRepository.refreshAccountMembership() = refreshMembership()
