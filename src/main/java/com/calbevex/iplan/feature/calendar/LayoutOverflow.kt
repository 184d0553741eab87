package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.Serializable

/** Counts of plans and tasks that do not fit the layout. */
@Serializable
data class LayoutOverflow(val plans: Int, val tasks: Int)
