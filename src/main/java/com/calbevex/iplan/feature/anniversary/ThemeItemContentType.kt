/*
 * Maps a list index to a content type by applying the function to the item at that index; an
 * out-of-range index throws.
 */
package com.calbevex.iplan.feature.anniversary

internal class ThemeItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
