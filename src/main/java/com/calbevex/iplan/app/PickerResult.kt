/*
 * Serializable pairing of a requestId with a string value.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data class PickerResult(
    val requestId: String,
    val value: String
)
