/*
 * Receives core snapshots and hands each snapshot's planner summaries to the wrapped downstream
 * collector.
 */
package com.calbevex.iplan.app

import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.PlannerSummary

import kotlinx.coroutines.flow.FlowCollector

class PlannerSummariesCollector(private val downstream: FlowCollector<List<PlannerSummary>>) :
    FlowCollector<CoreSnapshot> {
    override suspend fun emit(value: CoreSnapshot) {
        // Returns only once downstream's emit returns, so the order is kept.
        downstream.emit(value.plannerSummaries)
    }
}
