package com.calbevex.iplan.app

internal class CreateNoteAction(
    private val navigator: AppNavigator,
) : (String?) -> Unit {
    /**
     * A null text is forwarded as is to createNote.
     */
    override fun invoke(text: String?) {
        navigator.createNote(text)
    }
}
