/*
 * Lets a user rename the four task priorities separately for each planner project.
 * rememberOpenPriorityNames builds the callback that opens the settings page, and it shows a toast
 * instead when no project exists. PriorityNameSettings reads the projects from the core snapshot
 * and keeps the selected project and an edit draft in saveable state. A member who taps a priority
 * row gets an edit dialog for that row. A non-member gets a benefit sheet instead. Typed names
 * pass through isValidPriorityName before they reach the draft. Saving goes through the data store
 * owner's write call, with a callback that clears the draft only if it is still the one that was
 * saved.
 */
package com.calbevex.iplan.feature

import android.icu.text.BreakIterator
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.R
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.task.TaskPriority
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.theme.IPlanColors

/** 名称最多 12 个字素（按字符边界计数）。 */
private fun isValidPriorityName(value: String): Boolean {
    // The character instance breaks text at grapheme boundaries, so a letter with a combining
    // accent counts as one character, and so does a multi-code-point emoji.
    val characterInstance = BreakIterator.getCharacterInstance()
    characterInstance.setText(value)
    // next(13) tries to move thirteen boundaries forward and returns DONE if the text runs out
    // first. So a 12-grapheme name passes, a 13-grapheme name fails, and an empty string passes.
    return characterInstance.next(MaximumPriorityNameLength + 1) == BreakIterator.DONE
}

/** 返回打开优先级名称设置的回调；没有计划本时提示用户先创建计划本。 */
@Composable
fun rememberOpenPriorityNames(actions: ScreenActions): (String?) -> Unit {
    val context = LocalContext.current
    val store = LocalDataStoreOwner.current
    // The lambda is rebuilt only when context, store or actions change.
    return remember(context, store, actions) {
        { source: String? ->
            if (store.snapshot.get(CoreKind.Project).isEmpty()) {
                Toast.makeText(context, "没有计划本无法自定义优先级名称，请先创建计划本。", Toast.LENGTH_SHORT).show()
            } else {
                // With a source id, the page opens through openEntity with that id. Without one,
                // it opens as a plain page.
                source?.let { actions.openEntity(PageId.QuadrantNames, it) } ?: actions.openPage(PageId.QuadrantNames)
            }
        }
    }
}

private const val MaximumPriorityNameLength = 12
private val PrioritySettingsInset = 16.dp

/** 优先级名称设置：会员可修改各计划本的四象限显示名，非会员点击时展示会员权益引导。
 *  无计划本时显示 EmptyState。 */
@Composable
fun PriorityNameSettings(projectId: String?, actions: ScreenActions) {
    val persistence = LocalDataStoreOwner.current
    val domainSnapshot = LocalCoreSnapshot.current
    val projects = domainSnapshot.get(CoreKind.Project)
    // Fallback order is the explicit projectId, then the single project listed in
    // selectedPlannerIds, then the first project. singleOrNull yields null when zero or several
    // projects match.
    val initialProject = domainSnapshot.find(CoreKind.Project, projectId)
        ?: projects.singleOrNull { persistence.selectedPlannerIds?.contains(it.id) == true }
        ?: projects.firstOrNull()
    // Keyed on projectId, so a new id resets the selection. Chip taps overwrite it.
    var selectedProjectPlannerId by rememberSaveable(projectId) { mutableStateOf(initialProject?.id) }
    // If the saved id no longer resolves, for example because the project was deleted,
    // initialProject is shown instead.
    val selectedProject = domainSnapshot.find(CoreKind.Project, selectedProjectPlannerId) ?: initialProject
    val isMember = persistence.cloudState.membership?.active == true

    var editingDraft by rememberSaveable { mutableStateOf<PriorityNameDraft?>(null) }
    // A draft that belongs to another project is hidden at once, before the effect below clears
    // it.
    val activeDraft = editingDraft?.takeIf { it.projectId == selectedProject?.id }

    var showBenefitSheet by rememberSaveable { mutableStateOf(false) }
    // Hides the benefit sheet as soon as membership becomes active.
    LaunchedEffect(isMember) {
        if (isMember) showBenefitSheet = false
    }
    LaunchedEffect(selectedProject?.id, editingDraft?.projectId) {
        // Discards a leftover draft after the user switches projects.
        if (editingDraft?.projectId != selectedProject?.id) editingDraft = null
    }

    PageScaffold(
        title = PageId.QuadrantNames.title,
        onBack = actions.back,
        contentInset = PrioritySettingsInset,
        header = {
            if (projects.isNotEmpty()) {
                // When the selected project is not in the list, indexOfFirst returns -1, which is
                // clamped to 0.
                val fallbackIndex = projects.indexOfFirst { it.id == selectedProject?.id }.coerceAtLeast(0)
                HorizontalFilterRow(PrioritySettingsInset, fallbackIndex) {
                    items(projects, key = { it.id }) { project ->
                        HorizontalFilterChip(project.title, selected = project.id == selectedProject?.id) { selectedProjectPlannerId = project.id }
                    }
                }
            }
        },
    ) {
        if (selectedProject == null) {
            EmptyState("没有可编辑的计划本", "请返回后重新选择计划本。")
        } else {
            SuperItemGroup {
                val sortedPriorities = TaskPriority.entries.sortedBy { it.sort }
                sortedPriorities.forEachIndexed { index, priority ->
                    if (index > 0) ItemDivider()
                    SuperItemRow(
                        title = priority.title,
                        type = SuperItemType.RightTextWithArrow(
                            text = if (isMember) priority.customName(selectedProject) ?: "默认" else priority.title,
                            onClick = { if (isMember) editingDraft = PriorityNameDraft(selectedProject.id, priority, priority.customName(selectedProject).orEmpty()) else showBenefitSheet = true },
                        ),
                    )
                }
            }
            Text("每个计划本有独立的优先级设置。", color = IPlanColors.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }

    // The dialog needs both a matching draft and active membership. Losing membership hides the
    // dialog but keeps the draft.
    activeDraft?.takeIf { isMember }?.let { draft ->
        AlertDialog(
            onDismissRequest = { if (!persistence.busy) editingDraft = null },
            title = { Text("自定义优先级名称") },
            text = {
                Column {
                    Text("最多 ${MaximumPriorityNameLength} 个字符，留空即可恢复默认。")
                    OutlinedTextField(
                        value = draft.name,
                        onValueChange = { if (isValidPriorityName(it)) editingDraft = draft.copy(name = it) },
                        enabled = !persistence.busy,
                        placeholder = { Text(draft.priority.title) },
                        singleLine = true,
                        trailingIcon = if (draft.name.isNotEmpty()) {
                            { IconButton(enabled = !persistence.busy, onClick = { editingDraft = draft.copy(name = "") }) { Icon(Icons.Outlined.Close, "清空") } }
                        } else null,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !persistence.busy && !persistence.accountBusy,
                    onClick = {
                        persistence.write({ if (editingDraft == draft) editingDraft = null }) { repository ->
                            repository.updatePriorityName(draft.projectId, draft.priority, draft.name)
                        }
                    },
                ) { Text("保存") }
            },
            dismissButton = { TextButton(enabled = !persistence.busy, onClick = { editingDraft = null }) { Text("取消") } },
        )
    }

    // Also gated on !isMember, so the sheet disappears if membership turns active before the
    // effect resets the flag.
    if (showBenefitSheet && !isMember) {
        ProBenefitSheet(
            image = R.drawable.pro_feature_personalized_priorities,
            title = "用自己的方式定义优先级",
            description = "修改四象限名称，让任务分类更贴合你的习惯。",
            unlockLabel = stringResource(R.string.pro_benefit_unlock_action),
            onDismiss = { showBenefitSheet = false },
            onUnlock = {
                showBenefitSheet = false
                if (persistence.cloudState.membership?.active != true) actions.openPage(PageId.Membership)
            },
        )
    }
}
