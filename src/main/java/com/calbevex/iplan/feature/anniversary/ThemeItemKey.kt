/*
 * Maps a list index to a key by applying the key function to the item at that index; an
 * out-of-range index throws.
 */
package com.calbevex.iplan.feature.anniversary

internal class ThemeItemKey(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
