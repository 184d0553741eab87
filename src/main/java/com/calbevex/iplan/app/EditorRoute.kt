/*
 * Serializable editor destination: a page plus optional entity and preset fields, null by default.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data class EditorRoute(
    val page: PageId,
    val entityId: String? = null,
    val presetDate: String? = null,
    val presetCategoryId: String? = null,
)
