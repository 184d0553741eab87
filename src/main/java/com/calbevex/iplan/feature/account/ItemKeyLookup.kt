/*
 * Turns a per-product key function into an index lookup over the given product list.
 */
package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.AndroidProduct

private class ItemKeyLookup(
    private val key: (AndroidProduct) -> Any,
    private val items: List<AndroidProduct>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
