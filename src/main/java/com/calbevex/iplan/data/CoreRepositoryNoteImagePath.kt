/*
 * Resolves a note image path through access on the IO dispatcher, without naming a space.
 */
package com.calbevex.iplan.data

@Throws(Exception::class)
internal suspend fun CoreRepository.noteImagePath(reference: String): String? =
    onIo { access { it.noteImagePath(reference) } }
