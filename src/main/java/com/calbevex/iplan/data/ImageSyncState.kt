/*
 * Holds one immutable snapshot of image sync status that kotlinx.serialization can encode and
 * decode.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as null, zero or false, and property names
 * serve unchanged as keys.
 */
@Serializable
data class ImageSyncState(
    val port: Int? = null,
    val pending: Int = 0,
    val downloading: Boolean = false,
    val download_percent: Int = 0,
    val download_completed: Int = 0,
    val download_total: Int = 0,
    val checked: Boolean = false,
    val check_failed: Boolean = false,
    val serving: Boolean = false,
    val upload_percent: Int = 0,
    val received_revision: ULong = 0u,
    val failed: Boolean = false,
)
