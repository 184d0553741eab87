/*
 * Suspending extension that hands logging out directly to the repository's logout call.
 */
package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CoreRepository

suspend fun CoreRepository.logoutAccount() = logout()
