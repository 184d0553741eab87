/*
 * Maps a grid index to the item's key by applying the key function to items[index].
 */
package com.calbevex.iplan.feature

// Lambda from NoteListScreen composable
private class NoteListItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
