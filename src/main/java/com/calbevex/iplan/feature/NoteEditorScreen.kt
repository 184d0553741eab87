/*
 * A Compose screen for editing one rich-text note, held in a NoteEditorSession view model that
 * owns the document, selection, styling and saving. Effects load the note once the space and store
 * are ready, save on a five-minute timer while the screen is resumed, apply version-restore
 * results, and navigate when the session sets a destination after a save. The page hosts the
 * platform rich-text view through AndroidView, a toolbar, and an input panel that takes the
 * keyboard's place. Dialogs edit the title, category and creation time, and handle delete and
 * discard. The creation time is set in two steps: the date sheet stores a day, then a time picker
 * opens once the sheet is gone.
 */
package com.calbevex.iplan.feature

import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbevex.iplan.R
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.data.localDateTime
import com.calbevex.iplan.data.seconds
import com.calbevex.iplan.ui.components.AppContextMenuAction
import com.calbevex.iplan.ui.components.AppContextMenuView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetAction
import com.calbevex.iplan.ui.components.BottomSheetActionView
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.CenterInputDialog
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.IPlanButtonGroup
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionSheet
import com.calbevex.iplan.ui.theme.IPlanColors
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Autosave period: 300,000 ms is five minutes.
 */
private const val NoteBackupIntervalMillis = 300_000L
/**
 * Request id that a PickerResult must carry to be treated as a version restore for this screen.
 */
const val NoteRestoreResult = "note_restore"
private val NoteWordCountHeight = 32.dp
private val NoteWordCountInset = 16.dp
/**
 * Lower bound for the remembered keyboard height, and its starting value, so the input panel has a
 * usable height before any keyboard has been measured.
 */
private val NoteMinimumRememberedKeyboard = 216.dp

/**
 * Takes an optional note id (null presumably means a new note), an optional initial date and
 * preset category for new notes, and a picker result that is consumed through consumeResult once
 * it has been handled.
 */
@Composable
fun NoteEditorScreen(
    id: String?,
    actions: ScreenActions,
    initialDate: String? = null,
    result: PickerResult? = null,
    presetCategoryId: String? = null,
    consumeResult: () -> Unit = {},
) {
    val store = LocalDataStoreOwner.current
    val core = LocalCoreSnapshot.current
    // The session comes from viewModel(), so it outlives recomposition and the document is not
    // rebuilt on each frame.
    val session: NoteEditorSession = viewModel()
    val spaceId = core.spaceId
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Observed lifecycle state; both the autosave loop and the navigation effect are keyed on it.
    val lifecycleState by lifecycle.currentStateAsState()
    val context = LocalContext.current
    // Bumped by the Retry button only to rerun the load effect.
    var retryToken by remember { mutableIntStateOf(0) }
    // Set by the AndroidView factory; stays null until the native view exists, so every use goes
    // through ?.
    var editor by remember { mutableStateOf<NoteRichTextView?>(null) }
    var panel by rememberSaveable { mutableStateOf<NoteEditorPanel?>(null) }
    // Start offset of the image attachment being resized; an attachment is matched by an equal
    // start.
    var activeImageStart by rememberSaveable { mutableStateOf<Int?>(null) }
    // Width ratio read from the editor when a resize begins; used when the attachment reports no
    // ratio.
    var imageRatio by rememberSaveable { mutableFloatStateOf(1f) }
    var dialog by rememberSaveable { mutableStateOf<NoteEditorDialog?>(null) }
    // Day picked in the date sheet; the time picker opens while it is set.
    var defaultCreatedDay by rememberSaveable { mutableStateOf<String?>(null) }
    var menuExpanded by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // IME bottom inset in pixels; 0 while the keyboard is hidden.
    val keyboardBottom = WindowInsets.ime.getBottom(density)
    val windowInfo = LocalWindowInfo.current
    // Passed to the input panel as 55% of the window height in dp; for example a 2000 px window at
    // density 2.5 is 800 dp, giving 440 dp.
    val keyboardAnimationTarget = with(density) { windowInfo.containerSize.height.toDp() } * 0.55f
    // Plain remember rather than saveable, so it falls back to the minimum after the screen is
    // recreated.
    var rememberedKeyboardHeight by remember { mutableStateOf(NoteMinimumRememberedKeyboard) }
    val currentKeyboardHeight = with(density) { keyboardBottom.toDp() }
    // Editing is blocked while an image imports, while leaving, while the account is busy, or when
    // the document format is unsupported.
    val editable = !session.importing && !session.leaving && !store.accountBusy && !session.unsupported
    // Metadata actions also need the store to be idle, loaded and free of a refresh error.
    val documentAvailable = editable && !store.busy && !store.loading && store.refreshError == null
    val note = session.note
    val document = session.document
    // Null when no attachment starts at the stored offset, for example after an edit deleted or
    // moved the image.
    val imageRun = document?.attachments?.firstOrNull { it.start == activeImageStart }
    // An Image panel with no matching attachment is treated as closed, so a stale resize panel is
    // never shown.
    val activePanel = panel?.takeUnless { it == NoteEditorPanel.Image && imageRun == null }
    // The toolbar's keyboard button hides the keyboard only when no panel is open and the IME is
    // actually visible.
    val canHideKeyboard = activePanel == null && keyboardBottom > 0
    // Version list recomputed only when the snapshot or the note's uuid changes; empty before the
    // note loads.
    val activeHistory = remember(core, note?.uuid) { note?.uuid?.let { noteVersions(core, it) }.orEmpty() }
    // Closing the panel also drops the image selection, so reopening an Image panel needs a fresh
    // resize tap.
    fun closePanel() {
        panel = null
        activeImageStart = null
    }

    fun hideInput() {
        editor?.hideKeyboard()
        closePanel()
    }

    // Does nothing during an import or while already leaving. With no loaded note it goes back at
    // once; after a failed save it asks via the Discard dialog; otherwise it requests a save with
    // the Back intent and the destination effect navigates when the session sets it.
    fun leave() {
        if (session.importing || session.leaving) return
        editor?.clearFocus()
        hideInput()
        if (session.note == null || session.document == null) {
            actions.back()
        } else if (session.saveFailed) {
            dialog = NoteEditorDialog.Discard
        } else {
            session.requestSave(store, spaceId, NoteSaveIntent.Back)
        }
    }
    // Loads only when a space is known and the store has finished loading; a change of id, space
    // or retryToken starts the load again.
    LaunchedEffect(spaceId, id, store.loading, retryToken) {
        if (spaceId.isNotEmpty() && !store.loading) session.load(store, core, id, initialDate, presetCategoryId)
    }
    // Restarted whenever the lifecycle state changes, so leaving RESUMED cancels the loop; the
    // first timed save comes a full interval after resuming, not at once.
    LaunchedEffect(lifecycleState, note?.uuid) {
        if (lifecycleState == Lifecycle.State.RESUMED && note != null) {
            while (true) {
                delay(NoteBackupIntervalMillis)
                session.requestSave(store, spaceId, NoteSaveIntent.Timer)
            }
        }
    }
    // Returns without consuming while the note is still null; because the effect is keyed on the
    // note uuid, it runs again and handles the result after the load.
    LaunchedEffect(result, note?.uuid) {
        val restore = result ?: return@LaunchedEffect
        if (restore.requestId != NoteRestoreResult || note == null) return@LaunchedEffect
        // A restore is applied only for an active membership, but the result is consumed either
        // way so it is not handled again.
        if (store.cloudState.membership?.active == true) {
            // Finds the version whose uuid equals the result value and parses its content; a
            // missing version or failed parse skips the restore silently.
            activeHistory.firstOrNull { it.uuid == restore.value }?.content
                ?.let(NoteDocument.Companion::parse)
                ?.let(session::restore)
            closePanel()
        }
        consumeResult()
    }
    // Waits for RESUMED so navigation never happens in the background. The destination is cleared
    // before acting, so each request navigates at most once.
    LaunchedEffect(session.destination, session.deleted, lifecycleState) {
        if (lifecycleState != Lifecycle.State.RESUMED) return@LaunchedEffect
        val target = session.destination
        session.destination = null
        if (session.deleted || target == NoteSaveIntent.Back) actions.back()
        else if (target == NoteSaveIntent.Statistics) {
            // Statistics opens with the note uuid, or an empty id while the note is still new.
            actions.openEntity(PageId.NoteStatistics, session.note?.uuid?.takeIf { !session.isNew }.orEmpty())
        }
    }
    // Records the keyboard height only while no panel is open and the IME is taller than the
    // minimum, so a panel opens at the height of the last real keyboard.
    LaunchedEffect(currentKeyboardHeight, activePanel) {
        if (activePanel == null && currentKeyboardHeight > NoteMinimumRememberedKeyboard) rememberedKeyboardHeight = currentKeyboardHeight
    }
    // Back closes an open panel first; only a second back leaves the note.
    BackHandler(onBack = { if (activePanel != null) closePanel() else leave() })
    // A null uri means the user cancelled the picker, and nothing is imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { session.importImage(context.applicationContext, store, spaceId, it) }
    }
    val editTitleLabel = stringResource(R.string.note_edit_title)
    // One action shared by the top bar's title edit and the menu's first entry, so both hide input
    // and open the title dialog.
    val editAction = ButtonAction(title = editTitleLabel, icon = AppIcon.Edit, enabled = documentAvailable && note != null, onClick = { hideInput(); dialog = NoteEditorDialog.Title })
    val paperColor = noteColor(session.paper)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(paperColor)
            .pageWindowInsets()
            .let { if (activePanel == null) it.imePadding() else it },
    ) {
        // A blank or whitespace-only title shows the untitled label.
        val titleText = note?.title?.trim()?.takeIf(String::isNotEmpty) ?: stringResource(R.string.note_untitled)
        CommonTopBar(title = titleText, onBack = ::leave, titleEdit = editAction, trailingContent = {
            val more = stringResource(R.string.note_more)
            Box {
                IPlanButtonGroup(listOf(ButtonAction(more, AppIcon.More, note != null && editable, onClick = { menuExpanded = true })))
                if (menuExpanded) {
                    // Category label for the menu; an id not found in the snapshot reads as
                    // uncategorized.
                    val categoryTitle = core.find(CoreKind.NoteCategory, note?.category_id)?.title
                        ?: stringResource(R.string.note_uncategorized)
                    AppContextMenuView(
                        listOf(
                            AppContextMenuAction(stringResource(R.string.note_edit_title), AppIcon.EditTitle, enabled = documentAvailable, onClick = editAction.onClick),
                            AppContextMenuAction(stringResource(R.string.note_move_category), AppIcon.Planner, categoryTitle, documentAvailable, onClick = { hideInput(); dialog = NoteEditorDialog.Category }),
                            AppContextMenuAction(stringResource(R.string.note_creation_time_title), AppIcon.ClockBadge, note?.let { noteTimestamp(it.created_at) }, documentAvailable, onClick = { hideInput(); dialog = NoteEditorDialog.Date }),
                            AppContextMenuAction(
                                stringResource(R.string.note_history_menu),
                                AppIcon.ClockBackward,
                                stringResource(R.string.note_history_count, NumberFormat.getIntegerInstance().format(activeHistory.size)),
                                !session.isNew,
                                onClick = { hideInput(); note?.uuid?.let { actions.openEntity(PageId.NoteHistory, it) } },
                            ),
                            AppContextMenuAction(stringResource(R.string.note_delete), AppIcon.Trash, enabled = documentAvailable, destructive = true, onClick = { hideInput(); dialog = NoteEditorDialog.Delete }),
                        ),
                    ) { menuExpanded = false }
                }
            }
        })
        // Until a document exists the body shows, in order of priority, the unsupported message,
        // the load error with a Retry button, or a spinner.
        if (document == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (session.unsupported) Text(stringResource(R.string.note_unsupported), color = IPlanColors.secondary)
                else session.error?.let { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(it, color = IPlanColors.secondary); TextButton(onClick = { retryToken += 1 }) { Text(stringResource(R.string.retry)) } } }
                    ?: CircularProgressIndicator()
            }
        } else {
            // Character count is recomputed only when the document text changes, and is counted
            // from its plain text.
            val count = remember(document.text) { noteCharacterCount(document.plainText, true) }
            Box(Modifier.fillMaxWidth().height(NoteWordCountHeight).padding(end = NoteWordCountInset), contentAlignment = Alignment.CenterEnd) {
                Text(
                    stringResource(R.string.note_count_label, NumberFormat.getIntegerInstance().format(count)) + " ›",
                    modifier = Modifier.clickable(enabled = editable) { hideInput(); session.requestSave(store, spaceId, NoteSaveIntent.Statistics) },
                    color = IPlanColors.secondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            val images = rememberNoteImages(document, store)
            val hint = stringResource(R.string.note_editor_hint)
            // The factory runs once and publishes the inner editor; update runs on each
            // recomposition, refreshing every callback so the lambdas capture current state.
            AndroidView(
                factory = { processContext -> NoteEditorInputView(processContext).also { editor = it.editor } },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                update = { view ->
                    view.setEditingEnabled(editable)
                    view.resizingImage = imageRun?.start
                    view.editor.hint = hint
                    view.editor.showSoftInputOnFocus = activePanel == null
                    view.editor.onDocumentChanged = { body, cursor -> session.updateBody(body, cursor); if (panel == NoteEditorPanel.Image) closePanel() }
                    view.editor.onSelection = { start, end -> session.select(start, end); if (panel == NoteEditorPanel.Image) closePanel() }
                    view.onImageResize = { imageStart -> imageRatio = view.editor.imageRatio(imageStart) ?: 1f; activeImageStart = imageStart; panel = NoteEditorPanel.Image }
                    view.editor.typingStyle = session::typingStyle
                    view.editor.showEditor(document, images, session.start..session.end, session.resetCursor)
                },
            )
            if (session.saveFailed) {
                Text(
                    stringResource(R.string.note_save_failed),
                    Modifier.padding(horizontal = NoteWordCountInset),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The image button hides input before launching the picker; choosing a panel hides the
            // keyboard and clears any image selection.
            NoteEditorToolbar(
                activePanel,
                session.boldSelected,
                session.foregroundColor,
                editable,
                canHideKeyboard,
                paperColor,
                { hideInput(); picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                session::toggleBold,
                { mode -> editor?.hideKeyboard(); activeImageStart = null; panel = mode },
                { closePanel(); if (canHideKeyboard) editor?.hideKeyboard() else editor?.showKeyboard() },
            )
            if (activePanel != null) {
                NoteEditorInputPanel(
                    activePanel,
                    rememberedKeyboardHeight,
                    keyboardAnimationTarget,
                    session.foregroundColor,
                    session.paper,
                    session.lineSpacing,
                    session.paragraphSpacing,
                    imageRun?.widthRatio ?: imageRatio,
                    session::setForeground,
                    session::changePaper,
                    session::setSpacing,
                ) { ratio -> if (imageRun != null) session.resizeImage(imageRun.start, ratio) }
            }
        }
    }
    // Shown while the session reports a failed image import; either button only clears the flag.
    if (session.imageImportError) AlertDialog(
        onDismissRequest = { session.imageImportError = false },
        confirmButton = { TextButton(onClick = { session.imageImportError = false }) { Text(stringResource(android.R.string.ok)) } },
        title = { Text(stringResource(R.string.note_image_import_unavailable)) },
    )
    // Every dialog edits the loaded note, so none can appear before it exists.
    if (note != null) {
        val dismissDialog = { dialog = null }
        when (dialog) {
            null -> Unit
            NoteEditorDialog.Title -> {
                // Keyed by note uuid, so a different note starts from its own title.
                var titleValue by rememberSaveable(note.uuid) { mutableStateOf(note.title) }
                CenterInputDialog(
                    stringResource(R.string.note_edit_title),
                    titleValue,
                    stringResource(R.string.note_title_placeholder),
                    null,
                    !documentAvailable,
                    { titleValue = it },
                    {
                        val trimmed = titleValue.trim()
                        // The dialog closes only when editMetadata reports success, so a failed
                        // edit leaves the text in place for another try.
                        if (session.editMetadata(store, spaceId, "title", JsonPrimitive(trimmed), note.copy(title = trimmed))) dismissDialog()
                    },
                    dismissDialog,
                    true,
                    true,
                    stringResource(R.string.note_title_confirm),
                )
            }
            NoteEditorDialog.Category -> NoteCategorySheet(
                core.get(CoreKind.NoteCategory),
                note.category_id,
                documentAvailable,
                dismissDialog,
                { dialog = NoteEditorDialog.NewCategory },
            ) { categoryId ->
                dismissDialog()
                // Reads session.note rather than the captured note, so the copy starts from the
                // newest metadata.
                session.note?.let { current ->
                    session.editMetadata(
                        store,
                        spaceId,
                        "category",
                        categoryId?.let { JsonPrimitive(it) } ?: JsonNull,
                        current.copy(category_id = categoryId),
                    )
                }
            }
            NoteEditorDialog.NewCategory -> {
                // Name state is keyed by note uuid and starts empty.
                var categoryName by rememberSaveable(note.uuid) { mutableStateOf("") }
                CenterInputDialog(
                    stringResource(R.string.note_create_category),
                    categoryName,
                    stringResource(R.string.anniversary_category_name_placeholder),
                    null,
                    !documentAvailable,
                    { categoryName = it },
                    { if (session.createCategory(store, spaceId, categoryName)) dismissDialog() },
                    dismissDialog,
                    true,
                    confirmText = stringResource(R.string.note_title_confirm),
                )
            }
            NoteEditorDialog.Date -> {
                val dateTitle = stringResource(R.string.note_creation_time_title)
                // Rebuilt when the creation time or the title string changes; the clear button is
                // hidden because a creation date is required.
                val selection = remember(note.created_at, dateTitle) {
                    DateSelectionData().apply {
                        this.title = dateTitle
                        startDate = note.created_at.localDate()
                        showsClearButton = false
                    }
                }
                // The day is stored as an ISO text date so it survives recreation, and is parsed
                // back with LocalDate.parse. The callback returns true only when a day was picked.
                DateSelectionSheet(selection, { picked ->
                    defaultCreatedDay = picked.startDate?.toString()
                    picked.startDate != null
                }, dismissDialog)
            }
            NoteEditorDialog.Delete -> CenterActionDialog(
                stringResource(R.string.note_delete_title),
                stringResource(R.string.note_delete_message),
                listOf(
                    CenterDialogAction(stringResource(R.string.note_delete), destructive = true, onClick = { dismissDialog(); session.delete(store, spaceId) }),
                    CenterDialogAction(stringResource(R.string.note_cancel), onClick = dismissDialog),
                ),
                dismissDialog,
                documentAvailable,
            )
            NoteEditorDialog.Discard -> AlertDialog(
                onDismissRequest = dismissDialog,
                confirmButton = {
                    TextButton(onClick = { dismissDialog(); session.requestSave(store, spaceId, NoteSaveIntent.Back) }, enabled = documentAvailable) {
                        Text(stringResource(R.string.retry))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { dismissDialog(); actions.back() }) { Text(stringResource(R.string.discard)) }
                },
                title = { Text(stringResource(R.string.note_discard_changes)) },
            )
        }
        // The time picker waits for the date sheet to close: a pending day counts only while no
        // dialog is set.
        val pendingDay = defaultCreatedDay?.takeIf { dialog == null }
        if (pendingDay != null) {
            val pickerTitle = stringResource(R.string.note_creation_time_action)
            // Shows the platform time picker once per pending day. Its dismiss listener clears the
            // pending day, and disposal dismisses it so it never outlives the composition.
            DisposableEffect(pendingDay) {
                // The picker starts at the note's current creation time of day.
                val time = note.created_at.localDateTime().toLocalTime()
                val timePicker = TimePickerDialog(context, { _, hour, minute ->
                    val createdAt = LocalDateTime.of(LocalDate.parse(pendingDay), LocalTime.of(hour, minute)).seconds()
                    session.editMetadata(store, spaceId, "created_at", JsonPrimitive(createdAt), note.copy(created_at = createdAt))
                }, time.hour, time.minute, DateFormat.is24HourFormat(context))
                timePicker.setTitle(pickerTitle)
                timePicker.setOnDismissListener { defaultCreatedDay = null }
                timePicker.show()
                onDispose { timePicker.dismiss() }
            }
        }
    }
}

@Composable
private fun NoteCategorySheet(values: List<LocalEntity>, selected: String?, enabled: Boolean, onDismiss: () -> Unit, onCreate: () -> Unit, onSelect: (String?) -> Unit) {
    val none = stringResource(R.string.note_uncategorized)
    val actions = listOf(BottomSheetAction(none, selected = selected == null, onClick = { onSelect(null) })) + values.map {
        BottomSheetAction(it.title, selected = selected == it.id, onClick = { onSelect(it.id) })
    }
    BottomSheetActionView(actions, onDismiss, enabled, title = stringResource(R.string.note_move_category), trailingAction = ButtonAction(stringResource(R.string.note_create_category), AppIcon.Add, onClick = onCreate))
}
