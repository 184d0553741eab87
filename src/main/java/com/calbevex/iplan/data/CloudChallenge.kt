/*
 * Holds a challenge id with its expiry and resend delays as unsigned serializable numbers.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class CloudChallenge(
    val challengeId: String,
    val expiresIn: ULong,
    val resendAfter: ULong,
)
