package com.calbevex.iplan.data

/**
 * The loaded product catalogue and the elapsedRealtime moment, in milliseconds, until which it is
 * reused.
 */
internal class AndroidProductCache(
    val validUntilMs: Long,
    val products: List<AndroidProduct>,
)
