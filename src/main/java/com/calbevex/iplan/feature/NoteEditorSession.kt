package com.calbevex.iplan.feature

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.NoteSaveData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Newest save first; equal created_at values fall back to descending uuid so the order is stable.
 */
fun noteVersions(snapshot: CoreSnapshot, noteId: String): List<NoteSaveData> =
    snapshot.related(CoreKind.NoteSave, "note_id", noteId)
        .map { Json.decodeFromJsonElement<NoteSaveData>(it.data) }
        .sortedWith(
            compareByDescending<NoteSaveData> { it.created_at }
                .thenByDescending { it.uuid },
        )
