/*
 * Serializable route value: a required kind plus optional string identifiers and dates, each
 * defaulting to null.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data class CalendarRoute(
    val kind: CalendarRouteKind,
    val entityId: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val listId: String? = null,
    val planId: String? = null,
)
