/*
 * Serializable enum listing the five kinds that a CalendarRoute's kind field can hold.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
enum class CalendarRouteKind {
    Task,
    Note,
    Anniversary,
    PlanTasks,
    AnniversaryDay,
}
