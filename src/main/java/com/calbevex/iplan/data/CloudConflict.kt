/*
 * Serializable entity conflict record whose payload and CloudRemote fields default to null, so
 * decoding accepts input without them.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CloudConflict(
    val entity_type: String,
    val entity_id: String,
    val local_version: Long,
    val payload: JsonObject? = null,
    val conflict: CloudRemote? = null,
)
