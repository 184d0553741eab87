/*
 * Serializable enum of duration units, encoded as the lowercase names given by SerialName.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AndroidDurationUnit {
    @SerialName("lifetime") Lifetime,
    @SerialName("minute") Minute,
    @SerialName("day") Day,
}
