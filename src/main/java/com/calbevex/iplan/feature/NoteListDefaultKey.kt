package com.calbevex.iplan.feature

// Lambda from NoteListScreen composable; always yields null
private object NoteListDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no explicit key is supplied.
     */
    override fun invoke(item: Any?): Nothing? = null
}
