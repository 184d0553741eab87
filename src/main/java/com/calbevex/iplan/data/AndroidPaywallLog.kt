/*
 * Declares the paywall log tag, a pretty-printing Json instance and a labelled JSON logging entry
 * point.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

internal const val AndroidPaywallLogTag = "StagingPaywall"

private val paywallLogJson = Json {
    prettyPrint = true
}

// Intentionally a no-op: nothing is logged.
internal fun logAndroidPaywallJson(label: String, value: JsonElement) {
}
