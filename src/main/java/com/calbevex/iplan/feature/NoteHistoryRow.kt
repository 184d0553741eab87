/*
 * Pairs a saved note version with a display summary and an optional count.
 */
package com.calbevex.iplan.feature

import com.calbevex.iplan.data.NoteSaveData

internal data class NoteHistoryRow(
    val save: NoteSaveData,
    val summary: String,
    val count: Int?,
)
