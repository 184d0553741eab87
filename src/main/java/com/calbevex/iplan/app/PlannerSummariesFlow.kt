package com.calbevex.iplan.app

import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.PlannerSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each snapshot of the upstream flow to its planner summaries.
class PlannerSummariesFlow(private val upstream: Flow<CoreSnapshot>) : Flow<List<PlannerSummary>> {
    /**
     * Each collect call collects upstream again, so two collectors each get their own upstream run
     * and share no state.
     */
    override suspend fun collect(collector: FlowCollector<List<PlannerSummary>>) {
        upstream.collect(PlannerSummariesCollector(collector))
    }
}
