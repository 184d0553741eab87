/*
 * Serializable membership record; when expiresAt is omitted from input it decodes as null.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class CloudMembership(
    val type: String,
    val expiresAt: String? = null,
    val active: Boolean
)
