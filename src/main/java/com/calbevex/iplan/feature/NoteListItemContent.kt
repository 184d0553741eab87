/*
 * Renders one grid cell for a given index. It looks up the entry, reads the current order from
 * shared mutable state, formats the time text for that order and style, and draws a NoteListCard
 * whose click opens the note editor with the note's id.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calbevex.iplan.app.PageId

// Lambda from NoteListScreen composable
private class NoteListItemContent(
    private val items: List<NoteListEntry>,
    private val noteListDisplayStyle: NoteListDisplayStyle,
    private val openNoteEditor: (PageId, String) -> Unit,
    private val noteListOrder: MutableState<NoteListOrder>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val note = items[index]
        // Reading the state here lets a change of order recompose the cell with the matching
        // timestamp.
        val noteOrder = noteListOrder.value
        val timeText = noteTimeText(noteOrder, noteListDisplayStyle, note)
        NoteListCard(
            note = note,
            style = noteListDisplayStyle,
            time = timeText,
            onClick = {
                openNoteEditor(PageId.NoteEditor, note.id)
            },
        )
    }
}
