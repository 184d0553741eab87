/*
 * Scrolls a row of equal-width tabs so the selected one is visible, finding its pixel span as
 * index times width.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.ScrollState

/** Scrolls by the least amount that brings the selected tab fully into view. */
internal suspend fun scrollToSelectedTab(
    selectedIndex: Int,
    scroll: ScrollState,
    tabWidth: Int
) {
    if (selectedIndex < 0 || scroll.viewportSize <= 0) {
        return
    }

    val itemLeft = selectedIndex * tabWidth
    val itemRight = itemLeft + tabWidth
    val viewportRight = scroll.value + scroll.viewportSize
    // With width 100 and a 250 viewport at 0, index 3 spans 300 to 400, so the destination is 400
    // - 250 = 150, clamped to maxValue.
    val destination = when {
        itemLeft < scroll.value -> itemLeft
        itemRight > viewportRight -> itemRight - scroll.viewportSize
        else -> scroll.value
    }.coerceIn(minimumValue = 0, maximumValue = scroll.maxValue)

    scroll.scrollTo(destination)
}
