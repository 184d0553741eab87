package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * The signed-in cloud account for a given client app.
 */
@Serializable
data class CloudUser(
    val userId: String,
    val email: String,
    /** The client app this account was signed in under. */
    val appId: String,
)
