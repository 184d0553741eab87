/*
 * Converts a span function that takes an item into the index-based form a lazy grid calls, looking
 * up items[index] and passing the scope through unchanged.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Lambda from NoteListScreen composable
private class NoteListItemSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
