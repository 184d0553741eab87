package com.calbevex.iplan.feature.task

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class TodoWeekPagingCollector(
    private val changed: State<(Int) -> Unit>,
) : FlowCollector<Int> {

    // Reports the page as a week offset relative to the anchor page
    override suspend fun emit(value: Int) {
        // Page 5003 reports 3, page 4998 reports -2, the anchor reports 0.
        changed.value(value - WeekMetrics.Anchor)
    }
}
