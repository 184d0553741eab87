/*
 * Wraps AppPreferences so that calling it as a plain function saves the chosen note list display
 * style.
 */
package com.calbevex.iplan.feature

import com.calbevex.iplan.app.AppPreferences

// Function reference from NoteListScreen composable
private class NoteListDisplayStyleSetter(private val receiver: AppPreferences) : (NoteListDisplayStyle) -> Unit {
    override fun invoke(style: NoteListDisplayStyle) {
        receiver.setNoteListDisplayStyle(style)
    }
}
