/*
 * Holds one space's local entities, grouped by kind and stamped with a revision, and lazily
 * derives task items, a week index and per-project plan and task counts from them.
 * applyingTaskCompletion builds the next snapshot by swapping one task row, then seeds that
 * snapshot's lazy views from this one's before returning it, so the views are ready before any
 * caller reads them.
 */
package com.calbevex.iplan.data

import com.calbevex.iplan.feature.task.TaskItem
import com.calbevex.iplan.feature.task.WeekTaskIndex
import com.calbevex.iplan.feature.task.toTaskItem

data class CoreSnapshot(
    val entities: Map<CoreKind, List<LocalEntity>> = emptyMap(),
    val revision: ULong = 0uL,
    val spaceId: String = "",
) {
    /**
     * Optional derived views prepared from the exact previous snapshot after a
     * one-row task completion. They are excluded from equality and cannot be
     * supplied to the public constructor, so callers cannot pair them with a
     * different entity map. Without them, the views are derived from [entities].
     */
    private data class TaskCompletionViews(
        val tasks: List<TaskItem>,
        val weekTasks: WeekTaskIndex,
        val plannerSummaries: List<PlannerSummary>,
        val plannerIds: Set<String>,
    )

    /**
     * Set only on a freshly built snapshot inside applyingTaskCompletion. It is a body property,
     * so equals and copy ignore it.
     */
    private var completionViews: TaskCompletionViews? = null

    val tasks: List<TaskItem> by lazy {
        completionViews?.tasks ?: get(CoreKind.Task).map { it.toTaskItem(this) }
    }

    val weekTasks: WeekTaskIndex by lazy {
        completionViews?.weekTasks ?: WeekTaskIndex(tasks)
    }

    val plannerSummaries: List<PlannerSummary> by lazy {
        completionViews?.plannerSummaries ?: run {
            val planCounts = get(CoreKind.PeriodPlan).groupingBy { it.text("project_id") }.eachCount()
            val taskCountsByList = get(CoreKind.Task).groupingBy { it.text("task_list_id") }.eachCount()
            // Task counts roll up per project through its lists: lists L1 (3 tasks) and L2 (2
            // tasks) in project P give P a count of 5. Tasks whose list is not a TaskList row are
            // never counted.
            val taskCounts = mutableMapOf<String?, Int>()
            get(CoreKind.TaskList).forEach { list ->
                taskCounts[list.text("project_id")] =
                    (taskCounts[list.text("project_id")] ?: 0) +
                        (taskCountsByList[list.id] ?: 0)
            }

            get(CoreKind.Project).map { project ->
                PlannerSummary(
                    project.id,
                    project.title,
                    planCounts[project.id] ?: 0,
                    taskCounts[project.id] ?: 0,
                )
            }
        }
    }

    val plannerIds: Set<String> by lazy {
        completionViews?.plannerIds ?: plannerSummaries.map { it.id }.toSet()
    }

    /**
     * Applies a task completion to this snapshot when the revision and base
     * checks show that an incremental update is safe. Returns null otherwise.
     */
    internal fun applyingTaskCompletion(result: TaskCompletionResult): CoreSnapshot? {
        if (result.previous_revision != revision) return null
        val current = get(CoreKind.Task)
        val index = current.indexOfFirst { it.id == result.task.id }
        if (index < 0) return null
        // An equal revision means the result may already be applied, so this snapshot is kept only
        // if its stored row matches.
        if (result.revision == revision) return takeIf { current[index] == result.task }
        // Only the exact next revision is applied: at revision 4, a result of 5 is accepted and 6
        // is rejected.
        if (result.revision != revision + 1uL) return null

        val updatedTasks = current.toMutableList()
        updatedTasks[index] = result.task
        val snapshot = CoreSnapshot(
            entities = entities + (CoreKind.Task to updatedTasks),
            revision = result.revision,
            spaceId = spaceId,
        )
        // The new snapshot is passed so the item is built against the updated rows.
        val completedItem = result.task.toTaskItem(snapshot)
        // The index lines up because tasks maps the Task list one to one, in order.
        val completedTasks = tasks.toMutableList()
        completedTasks[index] = completedItem
        snapshot.completionViews = TaskCompletionViews(
            tasks = completedTasks,
            weekTasks = weekTasks.updating(completedItem),
            plannerSummaries = plannerSummaries,
            plannerIds = plannerIds,
        )
        return snapshot
    }

    fun get(kind: CoreKind): List<LocalEntity> = entities[kind] ?: emptyList()

    fun find(kind: CoreKind, id: String?): LocalEntity? = get(kind).firstOrNull { it.id == id }

    fun related(kind: CoreKind, field: String, id: String?): List<LocalEntity> =
        get(kind).filter { it.text(field) == id }

}
