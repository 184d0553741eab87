/*
 * Serializable quote that pairs a product id with an amount in fen and a duration.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class AndroidOrderQuote(
    val productId: String,
    val amountFen: Int,
    val duration: AndroidProductDuration,
)
