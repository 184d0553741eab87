/*
 * Bundles a sync message text with its SyncIndicator; equality compares both values.
 */
package com.calbevex.iplan.app

internal data class SyncStatus(val text: String, val indicator: SyncIndicator)
