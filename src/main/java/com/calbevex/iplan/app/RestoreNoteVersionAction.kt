package com.calbevex.iplan.app

private class RestoreNoteVersionAction(
    private val navigator: AppNavigator,
) : (String, String) -> Unit {
    /**
     * Both ids are Strings, so note id must stay first, version id second.
     */
    override fun invoke(noteId: String, versionId: String) {
        navigator.restoreNoteVersion(noteId, versionId)
    }
}
