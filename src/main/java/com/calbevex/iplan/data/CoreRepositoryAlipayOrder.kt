/*
 * Encodes an optional product quote, asks the cloud service for order details, and decodes a
 * nullable order.
 */
package com.calbevex.iplan.data

internal fun CoreRepository.fetchAlipayOrder(
    product: AndroidProduct?,
    userId: String,
    orderId: String?,
): AlipayOrder? {
    val quote = product?.let {
        cloudJson.encodeToString(AndroidOrderQuote.serializer(), AndroidOrderQuote(it.id, it.payablePriceFen, it.duration))
    }
    val detail = cloud().alipayOrder(userId, quote, orderId)
    return cloudJson.decodeFromString<AlipayOrder?>(detail)
}
