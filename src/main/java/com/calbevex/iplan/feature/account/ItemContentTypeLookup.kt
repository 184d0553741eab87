/*
 * Adapts a per-product content-type function into an index-based lookup over a fixed product list.
 */
package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.AndroidProduct

private class ItemContentTypeLookup(
    private val contentType: (AndroidProduct) -> Any?,
    private val items: List<AndroidProduct>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
