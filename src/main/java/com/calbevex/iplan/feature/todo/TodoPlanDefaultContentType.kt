/*
 * Content-type function that returns null for every item, so all items share one content type.
 */
package com.calbevex.iplan.feature.todo

object TodoPlanDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
