/*
 * Serializable product model with prices in fen, where an optional promo price takes precedence
 * over the original price.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

// ---------- 商品数据模型 ----------

@Serializable
data class AndroidProduct(
    val id: String,
    val displayName: String,
    val duration: AndroidProductDuration,
    val originalPriceFen: Int,
    val promoPriceFen: Int? = null,
    val isDefaultSelected: Boolean? = null,
) {
    /**
     * A promo price of zero still wins, since only null falls back: original 3000 with promo 1800
     * gives 1800, and with no promo gives 3000.
     */
    val payablePriceFen: Int
        get() = promoPriceFen ?: originalPriceFen
}
