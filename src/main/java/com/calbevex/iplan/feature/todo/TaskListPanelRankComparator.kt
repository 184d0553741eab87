package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalEntity

private class TaskListPanelRankComparator(
    private val snapshot: CoreSnapshot,
    private val now: Long,
) : Comparator<LocalEntity> {
    /**
     * Equal ranks compare as 0, so ties are broken by the wrapping comparators.
     */
    override fun compare(left: LocalEntity, right: LocalEntity): Int = compareValues(rank(left), rank(right))

    // Inbox first, then lists with a period plan still running, lists without plans, and the rest.
    private fun rank(entity: LocalEntity): Int {
        val periods = snapshot.related(CoreKind.PeriodPlan, "task_list_id", entity.id)
        return when {
            entity.flag("is_inbox") -> 0
            // A plan with no end_at reads as 0, so it never counts as running.
            periods.any { (it.number("end_at") ?: 0.0) > now } -> 1
            periods.isEmpty() -> 2
            else -> 3
        }
    }
}
