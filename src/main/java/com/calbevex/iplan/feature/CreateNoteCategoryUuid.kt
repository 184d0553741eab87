/*
 * Creates a note category with a null second argument and returns only its uuid.
 */
package com.calbevex.iplan.feature

import com.calbevex.iplan.data.CoreRepository

suspend fun CoreRepository.createNoteCategoryUuid(categoryName: String): String =
    createNoteCategory(categoryName, null).uuid
