/*
 * Jumps the pager to CenterPage at once, without an animated scroll.
 */
package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToMiddlePage(pager: PagerState) = pager.scrollToPage(CenterPage)
