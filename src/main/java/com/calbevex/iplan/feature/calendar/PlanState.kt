/*
 * Plan states are serialized under lowercase names, so the stored text does not depend on the
 * Kotlin constant names.
 */
package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class PlanState {
    @SerialName("regular") Regular,
    @SerialName("selected") Selected,
    @SerialName("draft") Draft
}
