/*
 * Enumerates layout entry kinds, each encoded as its lowercase serial name rather than the
 * constant name.
 */
package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutKind {
    @SerialName("plan")
    Plan,

    @SerialName("anniversary")
    Anniversary,

    @SerialName("note")
    Note,

    @SerialName("task")
    Task,
}
