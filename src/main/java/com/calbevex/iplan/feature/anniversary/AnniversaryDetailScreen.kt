/*
 * Shows and edits one anniversary: either an existing record found in the core snapshot, or a new
 * draft kept as JSON text in saveable state. Every field edit goes through writeFields, which
 * patches the draft for a new item and writes an existing item through the data store. The save
 * button commits the whole draft and then navigates back. Saveable flags and the sheet state
 * decide which picker, dialog or confirmation is drawn after the scaffold. All editing controls
 * depend on anniversaryWritesEnabled, and Pro membership limits which card themes can be chosen.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetAction
import com.calbevex.iplan.ui.components.BottomSheetActionView
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.BottomSheetHeight
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.LocalTime

/**
 * Fixed height of the card theme sheet; the theme list fills it and scrolls inside it.
 */
private val PickerHeight = 420.dp
private val PickerInset = 16.dp
private val PickerGap = 12.dp

/**
 * A null id means a new anniversary. date optionally presets its day as ISO local-date text.
 * pickedRemark carries a note back from the remark page and is cleared through onClearPickerRemark
 * once it has been applied.
 */
@Composable
fun AnniversaryDetailScreen(id: String?, date: String?, actions: ScreenActions, pickedRemark: String?, onClearPickerRemark: () -> Unit) {
    // The date parameter is copied here because the local val date further down shadows it with
    // the entity's zoned date.
    val presetDate = date
    val core = LocalCoreSnapshot.current
    val store = LocalDataStoreOwner.current
    // This is a var because, for a new anniversary, it is replaced by an entity built from the
    // draft.
    var entity = core.find(CoreKind.Anniversary, id)
    // An id that matches nothing in the snapshot shows a notice page and returns before any state
    // is remembered.
    if (id != null && entity == null) { PageScaffold(title = stringResource(R.string.anniversary_detail), onBack = actions.back, content = detailMissingNotice); return }
    val writesEnabled = store.anniversaryWritesEnabled
    // A missing membership counts as not Pro.
    val isPro = store.cloudState.membership?.active == true
    val currentTime = rememberAnniversaryNow()
    val sheetState = rememberBottomSheetContainerState()
    val isNew = id == null
    // Initial fields of a new anniversary, dated at noon in the creation zone.
    val draftTemplate = remember(presetDate) {
        val zone = anniversaryZoneAtCreation()
        // LocalDate.parse throws on text that is not an ISO date. Without a preset, today in the
        // creation zone is used.
        val selected = presetDate?.let(LocalDate::parse) ?: LocalDate.now(zone)
        buildJsonObject {
            put("title", "")
            put("note", "")
            // Stored as epoch seconds for the chosen day at 12:00 in that zone, with
            // has_exact_time false.
            put("occurred_at", selected.atTime(LocalTime.NOON).atZone(zone).toEpochSecond())
            put("has_exact_time", false)
            put("time_zone_identifier", zone.id)
            put("recurrence", "yearly")
            put("countdown_mode_raw_value", "calendarDays")
            put("card_theme_raw_value", "sunrise")
            put("category_id", JsonNull)
        }.toString()
    }
    // rememberSaveable uses the template only on first composition, so a later change of
    // presetDate does not reset a draft that already exists.
    var draftJson by rememberSaveable { mutableStateOf(draftTemplate) }
    var isEditingTitle by rememberSaveable { mutableStateOf(false) }
    var sheet by rememberSaveable { mutableStateOf<AnniversaryOptionSheet?>(null) }
    var showingDateSheet by rememberSaveable { mutableStateOf(false) }
    var pendingDelete by rememberSaveable { mutableStateOf(false) }
    var showTitleRequired by rememberSaveable { mutableStateOf(false) }
    // Only new anniversaries reach this line, and the draft is re-parsed only when its JSON text
    // changes.
    if (entity == null) entity = remember(draftJson) { LocalEntity(CoreKind.Anniversary.wire, Json.parseToJsonElement(draftJson).jsonObject) }
    val modelEntity = entity

    // A remark is applied only to a new draft. It is then cleared so that recomposition or a later
    // return does not apply it again.
    LaunchedEffect(pickedRemark) {
        if (isNew && pickedRemark != null) {
            draftJson = modelEntity.patch(mapOf("note" to JsonPrimitive(pickedRemark))).data.toString()
            onClearPickerRemark()
        }
    }

    // New anniversaries only change the local draft; existing ones are saved right away.
    fun writeFields(fields: Map<String, JsonElement>, done: () -> Unit = {}) {
        // When writes are disabled, the fields are dropped and done is not called.
        if (!store.anniversaryWritesEnabled) return else if (isNew) {
            draftJson = modelEntity.patch(fields).data.toString()
            done()
        } else {
            store.write(done) { it.saveAnniversaryFields(CoreKind.Anniversary, id, fields) }
        }
    }

    val date = modelEntity.anniversaryDate
    val hasExactTime = modelEntity.flag("has_exact_time")
    val title = modelEntity.text("title")
    val theme = AnniversaryTheme.fromWire(modelEntity.text("card_theme_raw_value"))
    // An empty category_id is treated as uncategorized.
    val categoryId = modelEntity.text("category_id").ifEmpty { null }
    val countdownMode = modelEntity.text("countdown_mode_raw_value")
    val recurrence = modelEntity.text("recurrence")
    // These strings are resolved during composition because the sheet and row callbacks that use
    // them cannot call stringResource.
    val titleMissing = stringResource(R.string.anniversary_name_required)
    val uncategorized = stringResource(R.string.anniversary_uncategorized)
    val cardThemeTitle = stringResource(R.string.anniversary_card_theme)
    val countdownTitle = stringResource(R.string.anniversary_countdown_mode)
    val recurrenceTitle = stringResource(R.string.anniversary_recurrence)

    // The sheet lists two fixed modes. Choosing one writes it and passes dismiss as done, so the
    // sheet closes once the write finishes.
    fun showCountdownOptions() {
        sheetState.show(countdownTitle) { interactive ->
            SuperItemGroup {
                listOf("calendarDays", "weekdays").forEachIndexed { index, mode ->
                    if (index > 0) ItemDivider()
                    val description = stringResource(if (mode == "weekdays") R.string.anniversary_countdown_weekdays_description else R.string.anniversary_countdown_calendar_days_description)
                    SuperItemRow(stringResource(countdownLabel(mode)), SuperItemType.Checkbox(countdownMode == mode, { _ -> writeFields(mapOf("countdown_mode_raw_value" to JsonPrimitive(mode)), sheetState::dismiss) }), description, interactive)
                }
            }
        }
    }

    // Back is ignored while the store is busy.
    val onBack = { if (!store.busy) actions.back() }
    // Back presses are swallowed while a write is running.
    BackHandler(enabled = store.busy) {}
    val pageTitle = if (isNew) stringResource(R.string.anniversary_add) else stringResource(R.string.anniversary_detail)

    PageScaffold(title = pageTitle, onBack = onBack, actions = buildList {
        if (isNew) add(ButtonAction(stringResource(R.string.anniversary_save), AppIcon.Check, enabled = writesEnabled, onClick = {
            if (title.isBlank()) {
                showTitleRequired = true
                isEditingTitle = true
            } else {
                // If the draft's category has since vanished from the snapshot, the "+" with that
                // pair replaces its category_id with JsonNull. Otherwise the draft data is saved
                // unchanged.
                val fields = if (categoryId == null || core.find(CoreKind.AnniversaryCategory, categoryId) != null) modelEntity.data else modelEntity.data + ("category_id" to JsonNull)
                // id is null on this path, so the store saves a new record and then runs
                // actions.back.
                store.write(actions.back) { it.saveAnniversaryFields(CoreKind.Anniversary, id, fields) }
            }
        }))
        else add(ButtonAction(stringResource(R.string.anniversary_delete), AppIcon.Trash, enabled = writesEnabled, destructive = true, onClick = { pendingDelete = true }))
    }) {
        val categoryTitle = core.find(CoreKind.AnniversaryCategory, categoryId)?.title ?: uncategorized
        val recurrenceText = stringResource(recurrenceLabel(recurrence))
        // The card's status line is computed from the date, whether weekdays-only counting is on,
        // and the current time.
        AnniversaryDetailCard(title.ifBlank { stringResource(R.string.anniversary_name_placeholder) }, anniversaryDateText(date, false), "$categoryTitle · $recurrenceText", anniversaryDayStatus(date, countdownMode == "weekdays", currentTime), theme.available(isPro))
        // The notice appears only after a failed save attempt, and only while the title is still
        // blank.
        if (showTitleRequired && title.isBlank()) InlineNotice(titleMissing)
        SuperItemGroup {
            SuperItemRow(stringResource(R.string.anniversary_title_field), enabled = writesEnabled, type = SuperItemType.RightTextWithArrow(title.ifBlank { stringResource(R.string.anniversary_name_placeholder) }, onClick = { isEditingTitle = true }))
            ItemDivider()
            SuperItemRow(cardThemeTitle, enabled = writesEnabled, type = SuperItemType.RightTextWithArrow(stringResource(theme.available(isPro).label), onClick = {
                sheetState.show(cardThemeTitle, BottomSheetHeight.Fixed(PickerHeight)) { interactive ->
                    val sheetPro = LocalDataStoreOwner.current.cloudState.membership?.active == true
                    AnniversaryThemeOptions(theme.available(sheetPro), sheetPro, interactive) { choice ->
                        if (choice.requiresPro && !sheetPro) {
                            sheetState.dismiss()
                            actions.openPage(PageId.Membership)
                        } else {
                            writeFields(mapOf("card_theme_raw_value" to JsonPrimitive(choice.wire)), sheetState::dismiss)
                        }
                    }
                }
            }))
            ItemDivider()
            SuperItemRow(stringResource(R.string.anniversary_date_time), enabled = writesEnabled, type = SuperItemType.RightTextWithArrow(anniversaryDateText(date, false), onClick = { showingDateSheet = true }))
            // The countdown mode only matters for dates still ahead.
            if (date.toLocalDate().isAfter(currentTime.atZone(date.zone).toLocalDate())) { ItemDivider(); SuperItemRow(countdownTitle, enabled = writesEnabled, type = SuperItemType.RightTextWithArrow(stringResource(countdownLabel(countdownMode)), onClick = { showCountdownOptions() })) }
            ItemDivider()
            SuperItemRow(recurrenceTitle, enabled = writesEnabled, type = SuperItemType.RightTextWithArrow(stringResource(recurrenceLabel(recurrence)), onClick = { sheet = AnniversaryOptionSheet.Recurrence }))
            ItemDivider()
            SuperItemRow(stringResource(R.string.anniversary_category), enabled = writesEnabled, type = SuperItemType.RightTextWithArrow(core.find(CoreKind.AnniversaryCategory, categoryId)?.title ?: uncategorized, onClick = { sheet = AnniversaryOptionSheet.Category }))
            ItemDivider()
            // For a new draft, id is null and the edited note comes back through pickedRemark.
            SuperItemRow(stringResource(R.string.anniversary_note), enabled = writesEnabled, type = SuperItemType.RightTextWithArrow(modelEntity.text("note").ifBlank { stringResource(R.string.anniversary_no_note) }, maxLines = 2, onClick = { actions.editRemark(PageId.AnniversaryRemark, id, modelEntity.text("note")) }))
        }
    }

    // Dismissing closes without writing. Confirming writes the title, and the done callback then
    // hides the notice and closes the dialog.
    if (isEditingTitle) AnniversaryTitleDialog(title, writesEnabled, { isEditingTitle = false }) { writeFields(mapOf("title" to JsonPrimitive(it))) { showTitleRequired = false; isEditingTitle = false } }
    when (sheet) {
        // The sheet closes before the write starts. Only "none" and "yearly" are offered.
        AnniversaryOptionSheet.Recurrence -> BottomSheetActionView(listOf("none", "yearly").map { value -> BottomSheetAction(stringResource(recurrenceLabel(value)), selected = recurrence == value, onClick = { sheet = null; writeFields(mapOf("recurrence" to JsonPrimitive(value))) }) }, { sheet = null }, writesEnabled)
        // Choosing a category also nulls sync_category_id. Choosing uncategorized writes JsonNull
        // for category_id. Manage closes the sheet and opens the categories page.
        AnniversaryOptionSheet.Category -> AnniversaryCategoryOptions(categoryId, writesEnabled, { sheet = null }, { sheet = null; actions.openPage(PageId.AnniversaryCategories) }) { sheet = null; writeFields(mapOf("category_id" to (it?.let { selected -> JsonPrimitive(selected) } ?: JsonNull), "sync_category_id" to JsonNull)) }
        null -> Unit
    }
    // If the date and exact-time flag are unchanged, no write happens and only done runs.
    // Otherwise, the epoch seconds, the flag and the selected time's zone are written together, so
    // the anniversary takes the picked zone.
    if (showingDateSheet) AnniversaryDateSheet(date, hasExactTime, writesEnabled, { showingDateSheet = false }) { selected, exact, done -> if (selected == date && exact == hasExactTime) done() else writeFields(mapOf("occurred_at" to JsonPrimitive(selected.toEpochSecond()), "has_exact_time" to JsonPrimitive(exact), "time_zone_identifier" to JsonPrimitive(selected.zone.id)), done) }
    // Only existing anniversaries can be deleted; after the delete, the store navigates back.
    if (pendingDelete && id != null) AnniversaryDeleteConfirmation(title, writesEnabled, { pendingDelete = false }) { store.write(actions.back) { repository -> repository.deleteAnniversary(id) } }
    // Hosts the sheets opened through sheetState, namely countdown and card theme.
    BottomSheetContainerView(sheetState, enabled = writesEnabled, background = LocalAppPreferences.current.paperColor.color)
}

/**
 * Any mode other than "weekdays" gets the calendar-days label.
 */
private fun countdownLabel(mode: String) = if (mode == "weekdays") R.string.anniversary_countdown_weekdays else R.string.anniversary_countdown_calendar_days

/**
 * Any value other than "yearly" gets the no-recurrence label.
 */
fun recurrenceLabel(value: String) = if (value == "yearly") R.string.anniversary_recurrence_yearly else R.string.anniversary_recurrence_none

/**
 * Lists every theme, passing the Pro flag and the current selection to each item.
 */
@Composable
private fun AnniversaryThemeOptions(selected: AnniversaryTheme, pro: Boolean, enabled: Boolean, onSelect: (AnniversaryTheme) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(PickerInset), verticalArrangement = Arrangement.spacedBy(PickerGap)) {
        // Keyed by wire value so rows keep their identity across recomposition.
        items(AnniversaryTheme.entries, key = { it.wire }) { AnniversaryThemeItem(it, pro, selected, onSelect, enabled) }
    }
}

/**
 * Offers uncategorized first, then each category with its usage count, then a manage entry last.
 */
@Composable
private fun AnniversaryCategoryOptions(selected: String?, enabled: Boolean, onDismiss: () -> Unit, onManage: () -> Unit, onSelect: (String?) -> Unit) {
    val core = LocalCoreSnapshot.current
    // Recomputed only when the snapshot changes.
    val categories = remember(core) { core.anniversaryCategories() }
    val anniversaries = core.get(CoreKind.Anniversary)
    // Anniversaries are counted by their category_id text. Uncategorized ones fall under the empty
    // key, which no category row looks up, and a category with no anniversaries shows 0.
    val counts = remember(anniversaries) { anniversaries.groupingBy { it.text("category_id") }.eachCount() }
    val actions = listOf(BottomSheetAction(stringResource(R.string.anniversary_uncategorized), selected = selected == null, onClick = { onSelect(null) })) +
        categories.map { category -> val count = counts[category.id] ?: 0; BottomSheetAction(category.title, pluralStringResource(R.plurals.anniversary_category_count_format, count, count), selected = selected == category.id, onClick = { onSelect(category.id) }) } +
        BottomSheetAction(stringResource(R.string.anniversary_manage_categories), onClick = onManage)
    BottomSheetActionView(actions, onDismiss, enabled)
}

// Writes are blocked while the store is busy, loading or after a failed refresh.
val LocalDataStore.anniversaryWritesEnabled: Boolean
    get() = !busy && !accountBusy && !loading && refreshError == null
