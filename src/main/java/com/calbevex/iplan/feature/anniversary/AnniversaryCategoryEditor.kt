/*
 * A Compose screen that creates or edits an anniversary category, with a name field, a color
 * chosen in a bottom sheet and, for an existing category, a delete button behind a confirmation
 * dialog. Edits are kept in saveable draft states that stay null until the user touches a field.
 * While a draft is null, the screen shows the stored entity's value, or a default if there is
 * none. Save checks that the name is not blank and does not clash with any other category's name
 * after normalization, writes through the store, and goes back on success. Back navigation is
 * ignored while the store is busy.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppColorSelectionContentView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.IPlanTextField
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import com.calbevex.iplan.ui.theme.AppColor
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.text.Normalizer

@Composable
fun AnniversaryCategoryEditor(id: String?, actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    val store = LocalDataStoreOwner.current
    val entity = snapshot.find(CoreKind.AnniversaryCategory, id)
    val title = stringResource(if (id == null) R.string.anniversary_add_category else R.string.anniversary_category)
    // When an id is given but the snapshot has no such category, only a notice page is shown, and
    // the function returns before any of the state below is created.
    if (id != null && entity == null) {
        PageScaffold(title, actions.back, content = categoryEditorMissingNotice)
        return
    }
    // A null draft means "not edited", which lets save tell changed fields from untouched ones and
    // send only the changed ones.
    var nameDraft by rememberSaveable { mutableStateOf<String?>(null) }
    var colorDraft by rememberSaveable { mutableStateOf<Int?>(null) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var attemptedSave by rememberSaveable { mutableStateOf(false) }
    val colorSheet = rememberBottomSheetContainerState()

    val name = nameDraft ?: entity?.title ?: ""
    // The color resolves from the draft first, then the stored number, then the default.
    val color = colorDraft ?: (entity?.number("color")?.toInt() ?: DefaultAnniversaryCategoryColor)
    val writesEnabled = store.anniversaryWritesEnabled
    val changeColor = stringResource(R.string.anniversary_change_color)
    val normalizedName = normalizedCategoryName(name)
    // The category being edited is skipped by id, so keeping its own name is not a duplicate. For
    // example, " Birthday" and "birthday" both normalize to "birthday" and would clash.
    val duplicate = snapshot.get(CoreKind.AnniversaryCategory).any {
        it.id != id && normalizedCategoryName(it.title) == normalizedName
    }

    val saveAction = stringResource(R.string.anniversary_save)
    // attemptedSave is set before validation, so the inline notice appears only after the first
    // save attempt, including a failed one.
    val save = {
        attemptedSave = true
        if (!name.isBlank() && !duplicate) {
            // An existing category only sends the fields that were edited.
            val fields: Map<String, JsonElement> = buildMap {
                if (id == null || nameDraft != null) put("name", JsonPrimitive(name.trim()))
                if (id == null || colorDraft != null) put("color", JsonPrimitive(color))
            }
            // When an existing category is saved with no drafts, the map is empty and the screen
            // just goes back without writing.
            if (fields.isEmpty()) actions.back()
            else store.write(onSuccess = actions.back) {
                it.saveAnniversaryFields(CoreKind.AnniversaryCategory, id, fields)
            }
        }
    }
    val primaryAction = ButtonAction(
        title = saveAction,
        icon = AppIcon.Check,
        enabled = writesEnabled,
        onClick = save
    )
    // Swallow system back while a write is in progress.
    BackHandler(enabled = store.busy) {}

    PageScaffold(
        title = title,
        onBack = { if (!store.busy) actions.back() },
        actions = listOf(primaryAction),

    ) {
        IPlanTextField(
            value = name,
            onValueChange = { nameDraft = it },
            placeholder = stringResource(R.string.anniversary_category_name_placeholder),
            enabled = writesEnabled
        )
        // A blank name takes precedence over the duplicate message.
        if (attemptedSave && (name.isBlank() || duplicate)) {
            InlineNotice(
                stringResource(
                    if (name.isBlank()) R.string.anniversary_category_name_required
                    else R.string.anniversary_category_name_duplicated
                )
            )
        }
        SuperItemGroup {
            SuperItemRow(
                title = changeColor,
                type = SuperItemType.ColorWithArrow(
                    color = anniversaryCategoryColor(color)
                ) {
                    // The mask keeps only the low 24 RGB bits, so 0xFF336699 becomes 0x336699. The
                    // sheet's comparison and the saved draft therefore ignore any alpha byte.
                    val initialColor = color and 0xFFFFFF
                    // This state is created fresh on each click, not remembered, so each opening
                    // of the sheet starts from the current color. The sheet's Save stays disabled
                    // until a different color is picked.
                    var selectedColor by mutableIntStateOf(initialColor)
                    colorSheet.show(
                        title = changeColor,
                        trailingAction = {
                            ButtonAction(
                                title = saveAction,
                                icon = AppIcon.Check,
                                enabled = selectedColor != initialColor,
                                onClick = {
                                    colorDraft = selectedColor
                                    colorSheet.dismiss()
                                }
                            )
                        }
                    ) { interactive ->
                        AppColorSelectionContentView(
                            selectedColorRGB = selectedColor,
                            onColorSelected = { selectedColor = it },
                            enabled = interactive
                        )
                    }
                },
                enabled = writesEnabled
            )
        }
        // The delete button exists only for a stored category, because a new one has nothing to
        // delete.
        if (id != null) TextButton(
            onClick = { confirmDelete = true },
            modifier = Modifier.fillMaxWidth().height(IPlanDimensions.rowHeight),
            enabled = writesEnabled,
            colors = ButtonDefaults.textButtonColors(contentColor = AppColor.dangerRedColor)
        ) {
            Text(stringResource(R.string.anniversary_delete_category))
        }
    }

    // confirmDelete is saveable, so the dialog survives recreation. A confirmed delete writes
    // through the store and goes back on success.
    if (confirmDelete && id != null) {
        AnniversaryCategoryDeleteDialog(
            enabled = writesEnabled,
            onDismiss = { confirmDelete = false },
            onDelete = { store.write(onSuccess = actions.back) { it.delete(CoreKind.AnniversaryCategory, id) } }
        )
    }
    val prefs = LocalAppPreferences.current
    // This hosts the sheet that the color row opens through colorSheet.show.
    BottomSheetContainerView(
        state = colorSheet,
        enabled = writesEnabled,
        background = prefs.paperColor.color
    )
}

/**
 * The name is trimmed, NFKC-normalized so compatibility forms such as full-width letters fold to
 * their standard letters, and then each code point is lowercased on its own. For example, "
 * Ｂirthday " becomes "birthday".
 */
private fun normalizedCategoryName(name: String): String {
    val normalized = Normalizer.normalize(name.trim(), Normalizer.Form.NFKC)
    return normalized.codePoints().toArray().joinToString("") { String(Character.toChars(it)).lowercase() }
}
