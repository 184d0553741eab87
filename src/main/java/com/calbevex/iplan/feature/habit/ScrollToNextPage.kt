/*
 * Animates the pager one page forward, clamped at the last page; on page 4 of 5 it stays at 4.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.pager.PagerState

suspend fun PagerState.scrollToNextPage() {
    val last = pageCount - 1
    animateScrollToPage((currentPage + 1).coerceAtMost(last))
}
