/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.calbevex.iplan.feature.todo

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
