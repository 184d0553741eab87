/*
 * Animates the pager one page back, clamped at zero so the first page stays in place.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.pager.PagerState

suspend fun PagerState.scrollToPreviousPage() {
    val target = (currentPage - 1).coerceAtLeast(0)
    animateScrollToPage(target)
}
