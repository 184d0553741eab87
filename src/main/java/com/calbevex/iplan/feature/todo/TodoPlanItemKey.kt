/*
 * Adapts a per-item key function to the index-based form by reading the item at each index.
 */
package com.calbevex.iplan.feature.todo

class TodoPlanItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
