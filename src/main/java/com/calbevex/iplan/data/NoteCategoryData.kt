/*
 * Serializable record of a note category: identifier, name and a floating-point creation time.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteCategoryData(
    val uuid: String,
    val name: String,
    val created_at: Double
)
