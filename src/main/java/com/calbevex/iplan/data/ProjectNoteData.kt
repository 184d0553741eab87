/*
 * Holds one project note as a serializable record: identifiers, creation time, title, legacy text,
 * background color and optional asset folder.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates a serializer from this annotation, and the snake_case
 * property names serve as the serialized keys unchanged.
 */
@Serializable
data class ProjectNoteData(
    val uuid: String,
    val word_count_id: String?,
    val category_id: String?,
    val sync_category_id: String?,
    val created_at: Double,
    val title: String,
    val legacy_content: String,
    val background_color_rgb: Long,
    val asset_dir_name: String?,
)
