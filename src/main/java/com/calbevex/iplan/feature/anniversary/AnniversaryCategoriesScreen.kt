/*
 * Lists the anniversary categories of the current data snapshot in a scrollable column, each row
 * showing its color and how many anniversaries use it. Tapping a row stores its id in
 * editingRecordId, which shows an action dialog. The dialog's edit action opens the category
 * editor page, and its delete action moves the id into deletingRecordId, which shows the delete
 * confirmation instead. Both ids survive recreation and are reset when the space changes. Adding
 * and deleting go through the data store and are enabled only when it allows anniversary writes.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.pageWindowInsets

/**
 * This is a 24-bit RGB value with no alpha. It is used when a category has no "color" number and
 * becomes opaque only after passing through anniversaryCategoryColor.
 */
const val DefaultAnniversaryCategoryColor = 0x68C878

@Composable
fun AnniversaryCategoriesScreen(actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    val store = LocalDataStoreOwner.current
    // The category list is recomputed only when a new snapshot arrives, and rows keep the order
    // this call returns.
    val categories = remember(snapshot) { snapshot.anniversaryCategories() }
    val anniversaries = snapshot.get(CoreKind.Anniversary)
    // Counts anniversaries per "category_id" text value and recomputes only when the anniversary
    // list changes. For example, anniversaries tagged a, a and b give {a=2, b=1}.
    val usageCounts = remember(anniversaries) {
        anniversaries.groupingBy { it.text("category_id") }.eachCount()
    }
    // Keying on spaceId discards a pending selection when the space changes, so a stale id from
    // another space is never used.
    var editingRecordId by rememberSaveable(snapshot.spaceId) { mutableStateOf<String?>(null) }
    var deletingRecordId by rememberSaveable(snapshot.spaceId) { mutableStateOf<String?>(null) }

    PaperBackground(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().pageWindowInsets()) {
            // The add action is disabled, not hidden, when the store does not allow anniversary
            // writes.
            CommonTopBar(
                title = stringResource(R.string.anniversary_manage_categories),
                onBack = actions.back,
                actions = listOf(
                    ButtonAction(
                        title = stringResource(R.string.anniversary_add_category),
                        icon = AppIcon.Add,
                        onClick = { actions.openPage(PageId.AnniversaryCategoryEditor) },
                        enabled = store.anniversaryWritesEnabled,
                    ),
                ),
                showDivider = true,
            )
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(IPlanDimensions.gap),
            ) {
                if (categories.isEmpty()) {
                    InlineNotice(stringResource(R.string.anniversary_categories_empty))
                } else {
                    SuperItemGroup {
                        // key(category.id) ties each row's composition to its category rather than
                        // its position, so reordering or removing a category does not move state
                        // between rows.
                        categories.forEachIndexed { index, category ->
                            key(category.id) {
                                // A divider is emitted before every row except the first, so
                                // dividers appear only between rows.
                                if (index > 0) ItemDivider()
                                // A category that no anniversary refers to gets 0, which the
                                // plural resource then formats as a zero count.
                                val count = usageCounts[category.id] ?: 0
                                // Tapping the row opens the action dialog; its first action
                                // opens the editor.
                                SuperItemRow(
                                    title = category.title,
                                    type = SuperItemType.ColorWithArrow(
                                        color = anniversaryCategoryColor(
                                            category.number("color")?.toInt() ?: DefaultAnniversaryCategoryColor,
                                        ),
                                        onClick = { editingRecordId = category.id },
                                    ),
                                    subtitle = pluralStringResource(
                                        R.plurals.anniversary_category_count_format,
                                        count,
                                        count,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The saved id is resolved against the current snapshot on each composition, and the dialog is
    // shown only while it matches a category.
    val editing = snapshot.find(CoreKind.AnniversaryCategory, editingRecordId)
    if (editing != null) {
        // Both actions clear editingRecordId first so this dialog closes. The delete action then
        // hands the same id to deletingRecordId, replacing this dialog with the confirmation.
        CenterActionDialog(
            title = editing.title,
            actions = listOf(
                CenterDialogAction(
                    text = stringResource(R.string.anniversary_edit_category),
                    onClick = {
                        editingRecordId = null
                        actions.openEntity(PageId.AnniversaryCategoryEditor, editing.id)
                    },
                ),
                CenterDialogAction(
                    text = stringResource(R.string.anniversary_delete),
                    destructive = true,
                    onClick = {
                        editingRecordId = null
                        deletingRecordId = editing.id
                    },
                ),
            ),
            onDismiss = { editingRecordId = null },
        )
    }

    val deleting = snapshot.find(CoreKind.AnniversaryCategory, deletingRecordId)
    if (deleting != null) {
        // onDelete itself leaves deletingRecordId set, so the confirmation stays only as long as
        // find still returns the category. Only dismissing clears the id.
        AnniversaryCategoryDeleteDialog(
            enabled = store.anniversaryWritesEnabled,
            onDismiss = { deletingRecordId = null },
            onDelete = {
                store.write { repository -> repository.delete(CoreKind.AnniversaryCategory, deleting.id) }
            },
        )
    }
}

/**
 * The alpha byte is forced to FF while the RGB bits are kept. For example, 0x68C878 becomes
 * 0xFF68C878, an opaque color, and any alpha bits already in rgb are overridden.
 */
fun anniversaryCategoryColor(rgb: Int): Color = Color(rgb or 0xFF000000.toInt())
