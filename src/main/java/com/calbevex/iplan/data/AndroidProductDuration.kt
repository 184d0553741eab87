package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * How long a product grants membership. value is always written, as null for lifetime products.
 */
@Serializable
data class AndroidProductDuration(
    val unit: AndroidDurationUnit,
    val value: Int?,
)
