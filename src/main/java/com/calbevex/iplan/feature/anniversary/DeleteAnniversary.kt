/*
 * Deletes one anniversary record by id through the repository's generic delete, with the kind
 * fixed to Anniversary.
 */
package com.calbevex.iplan.feature.anniversary

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository

internal suspend fun CoreRepository.deleteAnniversary(id: String) {
    delete(kind = CoreKind.Anniversary, id = id)
}
