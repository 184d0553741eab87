/*
 * Archives the plan list shown on a card, keyed by that list's id, through the repository.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.data.CoreRepository

internal suspend fun archivePlanListAction(menuCard: TodoPlanCardData, repository: CoreRepository) {
    repository.archivePlanList(menuCard.list.id)
}
