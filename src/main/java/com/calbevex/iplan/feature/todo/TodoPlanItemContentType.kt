/*
 * Adapts a per-item content-type function to the index-based form, looking each item up in the
 * list; an out-of-range index throws.
 */
package com.calbevex.iplan.feature.todo

class TodoPlanItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
