/*
 * Lets a SpaceContentState collector take CoreSnapshot values directly by mapping each one before
 * passing it on.
 */
package com.calbevex.iplan.app

import com.calbevex.iplan.data.CoreSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SpaceContentCollector(
    private val collector: FlowCollector<SpaceContentState>,
) : FlowCollector<CoreSnapshot> {
    override suspend fun emit(value: CoreSnapshot) {
        // The state keeps the snapshot's space id and a flag that is false for an empty entity
        // list.
        collector.emit(SpaceContentState(value.spaceId, value.entities.isNotEmpty()))
    }
}
