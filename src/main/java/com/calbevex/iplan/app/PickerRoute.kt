/*
 * Serializable route holding a PickerKind, a requestId and an optional string value.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data class PickerRoute(
    val kind: PickerKind,
    val requestId: String,
    val value: String = ""
)
