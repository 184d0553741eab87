/*
 * Deletes the captured planner as a Project entry through whatever repository the suspend call
 * receives.
 */
package com.calbevex.iplan.app

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.PlannerSummary

internal class DeletePlannerAction(
    private val plannerToDelete: PlannerSummary,
) : suspend (CoreRepository) -> Unit {
    override suspend fun invoke(repository: CoreRepository) {
        repository.delete(CoreKind.Project, plannerToDelete.id)
    }
}
