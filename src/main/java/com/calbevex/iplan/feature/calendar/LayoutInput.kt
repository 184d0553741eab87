/*
 * Bundles a list of layout items with their layout metrics into one serializable value.
 */
package com.calbevex.iplan.feature.calendar

import kotlinx.serialization.Serializable

@Serializable
internal data class LayoutInput(val items: List<LayoutItem>, val metrics: LayoutMetrics)
