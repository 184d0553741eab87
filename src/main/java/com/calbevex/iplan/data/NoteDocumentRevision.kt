/*
 * Serializable revision state: a nullable latest id and two Boolean flags, auto-save and
 * paper-changed.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteDocumentRevision(
    val latest_id: String?,
    val is_auto_save: Boolean,
    val paper_changed: Boolean
)
