/*
 * Serializable record of a Long delta for one day_key; note_id may be null.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteWordCountRecordData(
    val id: String,
    val note_word_count_id: String,
    val day_key: String,
    val delta: Long,
    val note_id: String?
)
