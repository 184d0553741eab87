package com.calbevex.iplan.app

internal class RestoreNoteVersionAction(
    private val navigator: AppNavigator,
) : (String, String) -> Unit {
    /**
     * Both ids are Strings, so the version (save) id must stay first, note id second, as the
     * navigator takes them.
     */
    override fun invoke(versionId: String, noteId: String) {
        navigator.restoreNoteVersion(versionId, noteId)
    }
}
