package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.Serializable

/** One placed entry in the layout. */
@Serializable
data class LayoutPlacement(val id: String, val kind: LayoutKind, val rect: LayoutRect)
