/*
 * Serializable record of one saved note content snapshot; note_id may be null.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteSaveData (
    val uuid: String,
    val note_id : String?,
    val created_at: Double,
    val content: String,
    val is_auto_save: Boolean
)
