/*
 * Exposes session.typingStyle as a function from a text position to a style map.
 */
package com.calbevex.iplan.feature

import kotlinx.serialization.json.JsonElement

private class NoteEditorTypingStyleFunction(
    private val session: NoteEditorSession,
) : (Int) -> Map<String, JsonElement> {
    override fun invoke(position: Int): Map<String, JsonElement> = session.typingStyle(position)
}
