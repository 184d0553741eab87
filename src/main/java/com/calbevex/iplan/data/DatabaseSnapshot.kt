/*
 * Bundles a list of local entities with a revision number as one serializable snapshot.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class DatabaseSnapshot(
    val entities: List<LocalEntity>,
    val revision: ULong,
)
