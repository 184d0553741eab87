/*
 * Serializable record of an anniversary category with name, color, sort order and timestamps.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * Property names such as sort_order are used unchanged as serialized keys.
 */
@Serializable
data class AnniversaryCategoryData(
    val uuid: String,
    val name: String,
    val color: Long,
    val sort_order: Long,
    val created_at: Double,
    val updated_at: Double
)
