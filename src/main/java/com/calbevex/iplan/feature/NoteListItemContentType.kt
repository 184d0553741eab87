/*
 * Maps a grid index to its item's content type by passing items[index] to the wrapped function.
 */
package com.calbevex.iplan.feature

// Lambda from NoteListScreen composable
private class NoteListItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
