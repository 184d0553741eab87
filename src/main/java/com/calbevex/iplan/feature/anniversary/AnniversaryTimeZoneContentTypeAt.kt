/*
 * Maps an index to contentType(items[index]); an out-of-range index throws.
 */
package com.calbevex.iplan.feature.anniversary

class AnniversaryTimeZoneContentTypeAt(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(index: Int): Any = contentType(items[index]) }
