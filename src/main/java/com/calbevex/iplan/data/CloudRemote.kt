/*
 * Remote record holding a server revision, a deletion flag and an optional JSON payload that
 * defaults to null.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CloudRemote(
    val serverRevision: Long,
    val deleted: Boolean,
    val payload: JsonObject? = null
)
