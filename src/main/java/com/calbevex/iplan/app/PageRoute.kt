/*
 * A serializable route that pairs a PageId with an optional entity id, which is null when absent.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data class PageRoute(
    val page: PageId,
    val entityId: String? = null,
)
