/*
 * Holds one project's record: name, optional color, demo flag, sort order and four optional
 * quadrant names.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjectData(
    val uuid: String,
    val name: String,
    val color: Long?,
    val is_demo: Boolean,
    val important_and_urgent_quadrant_custom_name: String?,
    val important_quadrant_custom_name: String?,
    val urgent_quadrant_custom_name: String?,
    val none_quadrant_custom_name: String?,
    val sort_order: Long,
)
