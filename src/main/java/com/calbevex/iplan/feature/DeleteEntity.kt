package com.calbevex.iplan.feature

import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalEntity

/**
 * Deletes by the entity's type and id alone; other fields are ignored.
 */
suspend fun CoreRepository.deleteEntity(entity: LocalEntity) {
    delete(entity.type, entity.id)
}
