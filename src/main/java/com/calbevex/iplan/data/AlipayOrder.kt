/*
 * Serializable order record: id and state, plus optional order string and expiry.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class AlipayOrder(
    val id: String,
    val state: String,
    val orderString: String? = null,
    val expiresAt: String? = null,
)
