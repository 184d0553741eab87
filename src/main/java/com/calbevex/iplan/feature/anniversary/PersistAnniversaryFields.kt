/*
 * Saves a map of field names to JSON values through the repository, with the kind fixed to
 * Anniversary and the id passed as null.
 */
package com.calbevex.iplan.feature.anniversary

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository

import kotlinx.serialization.json.JsonElement

internal suspend fun CoreRepository.persistAnniversaryFields(fields: Map<String, JsonElement>) {
    saveAnniversaryFields(kind = CoreKind.Anniversary, id = null, fields = fields)
}
