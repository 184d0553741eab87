/*
 * Shows the inbox tasks of the projects allowed by the store's selected planner ids. When more
 * than one project is visible, a row of chips narrows the list to a single project. The visible
 * projects decide which task lists count as inboxes, and those lists' tasks go to TaskListPanel
 * under a key built from the project ids and the selection. The saved selection resets whenever
 * the project id set changes. The creation-list callback gets the selected project's first inbox
 * id, or null with no selection and when the content leaves composition.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore

@Composable
fun TodoInboxContent(
    store: LocalDataStore,
    onTask: (String) -> Unit,
    onSelectingChanged: (Boolean) -> Unit,
    onCreationListChanged: (String?) -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = TodoListMetrics.footerInset,
    showSorting: Boolean = false,
    dismissSorting: () -> Unit = {}
) {
    // 从数据层快照中读取 Project 与 TaskList
    val snapshot = LocalCoreSnapshot.current
    // A null selectedPlannerIds means no filter, so every project is kept.
    val projects = snapshot.get(CoreKind.Project).filter { project ->
        val plannerIds = store.selectedPlannerIds
        plannerIds == null || plannerIds.contains(project.id)
    }
    val projectIds = projects.map { it.id }
    // The joined project ids are the key, so a saved selection is dropped once the visible project
    // set changes.
    val selectedProjectState = rememberSaveable(projectIds.joinToString()) {
        mutableStateOf<String?>(null)
    }
    // A saved id is ignored when one or no project is visible or the id is no longer among them;
    // such a case reads as no selection.
    val selectedProjectId = selectedProjectState.value?.takeIf { id ->
        projects.size > 1 && projects.any { it.id == id }
    }
    // A list must carry the is_inbox flag and belong to a visible project, and to the selected one
    // if there is one.
    val inboxes = snapshot.get(CoreKind.TaskList).filter { list ->
        list.flag("is_inbox") && list.text("project_id") in projectIds &&
            (selectedProjectId == null || list.text("project_id") == selectedProjectId)
    }
    val inboxIds = inboxes.map { it.id }
    val tasks = snapshot.tasks.filter { task -> task.listId in inboxIds }
    // Set only when exactly one inbox matches and the scope is a single project; one project with
    // two inboxes yields null.
    val directInbox = inboxes.singleOrNull()?.takeIf {
        projects.size == 1 || selectedProjectId != null
    }
    // With ids "a" and "b", this is "a, b:" with no selection and "a, b:b" when b is selected, so
    // each scope gets its own key.
    val keyBase = "${projectIds.joinToString()}:${selectedProjectId.orEmpty()}"
    // A selection narrows the ids to that project alone; otherwise all visible project ids are
    // passed.
    val activeProjectIds = selectedProjectId?.let(::listOf) ?: projectIds

    // 选中某个项目时以其第一个 Inbox 作为创建列表。
    LaunchedEffect(selectedProjectId, inboxIds) {
        // Reruns on a new selection or inbox set, so the creation target follows the filter.
        onCreationListChanged(if (selectedProjectId != null) inboxes.firstOrNull()?.id else null)
    }
    // Clears the creation target when this content leaves composition.
    DisposableEffect(Unit) { onDispose { onCreationListChanged(null) } }

    Column(modifier = modifier.fillMaxSize()) {
        if (projects.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().height(TodoListMetrics.filterHeight)
                    .horizontalScroll(rememberScrollState()).padding(horizontal = TodoListMetrics.inset),
                horizontalArrangement = Arrangement.spacedBy(TodoListMetrics.titleGap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This first chip clears the selection and shows every project's inbox.
                InboxFilterChip("全部", selectedProjectId == null) { selectedProjectState.value = null }
                projects.forEach { project ->
                    InboxFilterChip(project.title, selectedProjectId == project.id) {
                        selectedProjectState.value = project.id
                    }
                }
            }
        }
        TaskListPanel(
            tasks = tasks,
            scopeKey = keyBase,
            store = store,
            onTask = onTask,
            onSelectingChanged = onSelectingChanged,
            modifier = Modifier.weight(1f),
            bottomInset = bottomInset,
            // 只有一个 Inbox，且只有一个项目或已选中项目时，直接传入该 Inbox。
            list = directInbox,
            showSorting = showSorting,
            dismissSorting = dismissSorting,
            inboxPlannerIds = activeProjectIds,
            taskLists = inboxes
        )
    }
}

/**
 * A pill-shaped chip that is black with white text when selected and light grey otherwise. The
 * selected state is also exposed through semantics, and long titles are cut to one line with an
 * ellipsis.
 */
@Composable
private fun InboxFilterChip(title: String, selected: Boolean, onClick: () -> Unit) = Box(
    modifier = Modifier.height(TodoListMetrics.filterChipHeight)
        .widthIn(min = TodoListMetrics.filterChipMinWidth, max = TodoListMetrics.filterChipMaxWidth)
        .clip(CircleShape)
        .background(if (selected) Color.Black else Color(0xFFEDEDED))
        .semantics { this.selected = selected }
        .clickable(onClick = onClick)
        .padding(horizontal = TodoListMetrics.filterChipInset),
    contentAlignment = Alignment.Center
) {
    Text(
        title,
        color = if (selected) Color.White else TodoListMetrics.textUnselected,
        fontSize = TodoListMetrics.groupSize,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
