package com.calbevex.iplan.app

internal class CreateNoteAction(
    private val navigator: AppNavigator,
) : (String?) -> Unit {
    /**
     * A null categoryId is forwarded as is to createNote.
     */
    override fun invoke(categoryId: String?) {
        navigator.createNote(categoryId)
    }
}
