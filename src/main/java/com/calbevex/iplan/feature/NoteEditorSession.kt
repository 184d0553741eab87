/*
 * Holds the note editor's state across recomposition: note metadata, the rich-text document, paper
 * color, selection and pending typing style. load fills this state once from a CoreSnapshot and
 * starts two collectors. The first requests a background save when the app leaves the foreground.
 * The second submits a queued save once no save or import is running and the store can write the
 * note. Saves go requestSave → enqueueSave → submitPending → submit, which writes through
 * store.writeNote and moves the last-saved baseline on success. Only one save is active at a time,
 * and at most one intent waits in the queue.
 */
package com.calbevex.iplan.feature

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.NoteCategoryData
import com.calbevex.iplan.data.NoteDocumentRevision
import com.calbevex.iplan.data.NoteSaveData
import com.calbevex.iplan.data.ProjectNoteData
import com.calbevex.iplan.data.seconds
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decodes each NoteSave whose note_id matches, newest created_at first, with ties ordered by
 * descending uuid, so firstOrNull is the latest save.
 */
fun noteVersions(snapshot: CoreSnapshot, noteId: String): List<NoteSaveData> =
    snapshot.related(CoreKind.NoteSave, "note_id", noteId)
        .map { Json.decodeFromJsonElement<NoteSaveData>(it.data) }
        .sortedWith(
            compareByDescending<NoteSaveData> { it.created_at }
                .thenByDescending { it.uuid },
        )

class NoteEditorSession : ViewModel() {
    var document by mutableStateOf<NoteDocument?>(null)
        private set
    var note by mutableStateOf<ProjectNoteData?>(null)
        private set
    var paper by mutableIntStateOf(DefaultNotePaperRgb)
        private set
    var start by mutableIntStateOf(0)
        private set
    var end by mutableIntStateOf(0)
        private set

    // Only incremented, after an image insert and after a restore.
    var resetCursor by mutableIntStateOf(0)
        internal set
    var error by mutableStateOf<String?>(null)
        private set
    var unsupported by mutableStateOf(false)
        private set
    var isNew by mutableStateOf(true)
        private set
    var importing by mutableStateOf(false)
        internal set
    var imageImportError by mutableStateOf(false)
    // Set by onSaved to Back or Statistics once that save completed or turned out to be
    // unnecessary.
    var destination by mutableStateOf<NoteSaveIntent?>(null)
    var saveFailed by mutableStateOf(false)
        private set
    var deleted by mutableStateOf(false)
        private set
    // Baseline for dirty, compared by identity: any new document instance counts as a change, even
    // with equal content.
    private var lastSavedDocument: NoteDocument? = null
    private var lastSavedPaper = paper
    // uuid of the save the current edits build on; it goes into NoteDocumentRevision and is
    // replaced by each successful save's uuid.
    private var baseSaveId: String? = null
    // True when the note was opened as new, and stays true after the first save, so submit can
    // still discard or delete an empty note when leaving.
    private var creatingSession = false

    // Set after a restore so the restored body is saved even if it equals the last save.
    private var restoreRequiresSave = false
    // At most one queued intent. activeSave is the intent whose write is running.
    private var pendingSave by mutableStateOf<NoteSaveIntent?>(null)
    private var activeSave by mutableStateOf<NoteSaveIntent?>(null)
    // True while a Back intent is queued, being written or already delivered as destination.
    val leaving: Boolean
        get() = pendingSave == NoteSaveIntent.Back
            || activeSave == NoteSaveIntent.Back
            || destination == NoteSaveIntent.Back
    private val dirty: Boolean
        get() = document != null && (
            document !== lastSavedDocument || paper != lastSavedPaper || restoreRequiresSave
        )
    private var typingColor by mutableStateOf<Int?>(null)
    private var emptyTypingBold by mutableStateOf(false)
    // Spacing chosen through setSpacing; it overrides the document's values until restore clears
    // it.
    private var pendingSpacing by mutableStateOf<Pair<Float, Float>?>(null)
    val lineSpacing: Float get() = pendingSpacing?.first ?: document?.lineSpacing ?: 0f
    val paragraphSpacing: Float get() = pendingSpacing?.second ?: document?.paragraphSpacing ?: 0f
    // Ensures the collectors start only once, even if load runs again after a failure.
    private var listening = false

    suspend fun load(
        store: LocalDataStore,
        snapshot: CoreSnapshot,
        id: String?,
        initialDate: String?,
        categoryId: String?,
    ) {
        // Loads only once; a failed load leaves note null, so a later call retries.
        if (note != null) return
        error = null
        try {
            val space = snapshot.spaceId
            if (!listening) {
                listening = true
                viewModelScope.launch {
                    // drop(1) skips the current foreground value, so only a later change to
                    // background triggers a save.
                    snapshotFlow { store.isAppInForeground }.drop(1).collect { foreground ->
                        if (!foreground) requestSave(store, space, NoteSaveIntent.Background)
                    }
                }
                viewModelScope.launch {
                    // This condition is re-read as its states change, so a save queued while busy
                    // is submitted once it turns true.
                    snapshotFlow {
                        pendingSave != null && activeSave == null && !importing && store.canWriteNote(space)
                    }.collect { ready -> if (ready) submitPending(store, space) }
                }
            }
            val entity = id?.let {
                // An id not found in the snapshot fails into error; no id drafts a new ProjectNote
                // in the space.
                snapshot.find(CoreKind.ProjectNote, it) ?: error("笔记不存在或已删除。")
            } ?: store.repository.inSpace(space) { draft(CoreKind.ProjectNote) }
            var data = Json.decodeFromJsonElement<ProjectNoteData>(entity.data)
            if (id == null) data = data.copy(background_color_rgb = DefaultNotePaperRgb.toLong())
            val save = noteVersions(snapshot, data.uuid).firstOrNull()
            // Uses the latest save's content, or the legacy plain content when there is no save. A
            // null parse result leaves document null and marks the note unsupported.
            val loaded = if (save != null) NoteDocument.parse(save.content) else NoteDocument.plain(data.legacy_content)
            baseSaveId = save?.uuid
            isNew = id == null
            creatingSession = isNew
            paper = data.background_color_rgb.toInt()
            lastSavedPaper = paper
            // Both baselines match what was loaded, so a freshly loaded note is not dirty.
            lastSavedDocument = loaded
            document = loaded
            unsupported = loaded == null
            if (isNew) {
                // category_id is kept only when that category exists in the snapshot. initialDate,
                // if given, replaces created_at via seconds().
                data = data.copy(
                    category_id = snapshot.find(CoreKind.NoteCategory, categoryId)?.id,
                    created_at = initialDate?.let { LocalDate.parse(it).seconds() } ?: data.created_at,
                )
            }
            // Assigned last, so any failure above leaves note null.
            note = data
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as a load error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "无法打开笔记。"
        }
    }

    fun select(from: Int, to: Int) {
        val length = document?.text?.length ?: 0
        // Clamps both ends into the text and keeps end at or after start; e.g. select(8, 3) on 5
        // characters gives start 5 and end 5.
        start = from.coerceIn(0, length)
        end = to.coerceIn(start, length)
    }

    fun updateBody(body: NoteDocument, cursor: Int) {
        document = body
        select(cursor, cursor)
    }

    fun typingStyle(offset: Int): Map<String, JsonElement> {
        val body = document ?: return emptyMap()
        // Reads the character before the offset (or the first one) and inherits only italic and
        // underline from it. Bold comes from boldSelected; color comes from typingColor or else
        // from that character.
        val source = body.styleAt((offset - 1).coerceAtLeast(0))
        val style = source.filterKeys { it == "italic" || it == "underline" }.toMutableMap()
        if (boldSelected) style["bold"] = JsonPrimitive(true)
        (typingColor ?: source["foregroundColorRGB"]?.jsonPrimitive?.intOrNull)?.let {
            style["foregroundColorRGB"] = JsonPrimitive(it)
        }
        // Spacing keys are added only when non-zero.
        if (lineSpacing != 0f) style["lineSpacing"] = JsonPrimitive(lineSpacing)
        if (paragraphSpacing != 0f) style["paragraphSpacing"] = JsonPrimitive(paragraphSpacing)
        return style
    }

    val boldSelected: Boolean
        get() {
            val body = document ?: return false
            // Empty text has no range to inspect, so the remembered emptyTypingBold is used.
            if (body.text.isEmpty()) return emptyTypingBold
            val range = boldRange(body)
            // boldRange is inclusive, hence last + 1 as the exclusive end.
            return body.isBold(range.first, range.last + 1)
        }

    val foregroundColor: Int?
        get() = when {
            start == end -> typingColor
                ?: defaultColorAtCursor()
                ?: NoteDefaultInkRGB
            else -> document?.selectedColor(start, end)
        }

    fun toggleBold() {
        val body = document ?: return
        val next = !boldSelected
        val range = boldRange(body)
        // An empty range leaves the document untouched and only remembers the choice for typing.
        if (range.isEmpty()) {
            emptyTypingBold = next
            return
        }
        document = body.applyStyle(
            range.first,
            range.last + 1,
            mapOf("bold" to JsonPrimitive(next)),
            true,
        )
    }

    fun setForeground(rgb: Int) {
        // Without a selection, the color is only held as typingColor for the next input.
        if (start == end) {
            typingColor = rgb
            return
        }
        // Skips the rewrite when the selection already has this color.
        if (foregroundColor == rgb) return
        document = document?.applyStyle(
            start,
            end,
            mapOf("foregroundColorRGB" to JsonPrimitive(rgb)),
        )
    }

    fun setSpacing(line: Float, paragraph: Float) {
        val body = document ?: return
        // Applied to the whole text and also remembered, so typingStyle adds it to new text.
        pendingSpacing = line to paragraph
        document = body.applyStyle(
            0,
            body.text.length,
            mapOf("lineSpacing" to JsonPrimitive(line), "paragraphSpacing" to JsonPrimitive(paragraph)),
            true,
        )
    }

    fun changePaper(rgb: Int) {
        paper = rgb
    }

    fun importImage(context: Context, store: LocalDataStore, space: String, uri: Uri) {
        // One import at a time. The selection is captured now because it may move while the import
        // runs.
        if (importing) return
        val from = start
        val to = end
        importing = true
        viewModelScope.launch {
            try {
                val id = importNoteImage(context, store, space, uri)
                // The result is dropped if the space changed during the import.
                if (space != store.snapshot.spaceId || space != store.cloudState.space.id) return@launch
                val body = document ?: return@launch
                val inserted = body.insertImage(from, to, id, typingStyle(from))
                updateBody(inserted.first, inserted.second)
                resetCursor += 1
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                imageImportError = true
            } finally {
                // Clearing importing lets the collector from load submit a save queued meanwhile.
                importing = false
            }
        }
    }

    fun resizeImage(start: Int, ratio: Float) {
        document = document?.resizeImage(start, ratio)
    }

    fun restore(body: NoteDocument) {
        pendingSpacing = null
        typingColor = null
        emptyTypingBold = false
        updateBody(body, 0)
        resetCursor += 1
        // Cleared in submit's success callback, and only if document is still this same instance.
        restoreRequiresSave = true
    }

    fun requestSave(store: LocalDataStore, space: String, intent: NoteSaveIntent) {
        // Timer and Background are skipped when nothing changed; other intents are always queued
        // so their follow-up can happen.
        if (!dirty && (intent == NoteSaveIntent.Timer || intent == NoteSaveIntent.Background)) return
        enqueueSave(intent)
        submitPending(store, space)
    }

    private fun enqueueSave(intent: NoteSaveIntent) {
        val current = pendingSave
        // Equal priority also replaces, so the newest request wins a tie.
        if (current == null || intent.priority >= current.priority) pendingSave = intent
    }

    internal fun submitPending(store: LocalDataStore, space: String) {
        val intent = pendingSave ?: return
        // Leaves the intent queued while busy or unwritable; the collector started in load retries
        // it.
        if (activeSave != null || importing || !store.canWriteNote(space)) return
        pendingSave = null
        submit(store, space, intent)
    }

    fun editMetadata(
        store: LocalDataStore,
        space: String,
        field: String,
        value: JsonElement,
        updated: ProjectNoteData,
    ): Boolean {
        // Unchanged metadata counts as success without a write.
        if (updated == note) return true
        // An unstored new note keeps edits in memory until a non-blank title arrives. That title
        // creates the note, and isNew turns false in the success callback.
        if (isNew) {
            if (field != "title" || updated.title.isBlank()) {
                note = updated
                return true
            }
            return store.writeNote(space, { note = updated; isNew = false }) {
                createTitledNote(updated)
            }
        }
        return store.writeNote(space, { note = updated }) {
            editNoteMetadata(updated.uuid, field, value)
        }
    }

    fun createCategory(store: LocalDataStore, space: String, title: String): Boolean {
        val current = note ?: return false
        val created = isNew
        var category: NoteCategoryData? = null
        // category is assigned in the write block and read in the success callback, which
        // checkNotNull requires to run after it. A new note passes null as the owner uuid because
        // it is not stored yet.
        return store.writeNote(space, {
            note = note?.copy(category_id = checkNotNull(category).uuid)
        }) {
            category = createNoteCategory(title.trim(), if (created) null else current.uuid)
        }
    }

    fun delete(store: LocalDataStore, space: String): Boolean {
        val current = note ?: return false
        // A never-stored note is only flagged as deleted.
        if (isNew) {
            deleted = true
            return true
        }
        return store.writeNote(space, { deleted = true }) {
            delete(CoreKind.ProjectNote, current.uuid)
        }
    }

    private fun boldRange(body: NoteDocument): IntRange = if (start == end) {
        // With no selection, bold targets the paragraph at the cursor, clamped to the last
        // character; e.g. length 10 with cursor 10 looks up index 9.
        body.paragraphAt(start.coerceAtMost((body.text.length - 1).coerceAtLeast(0)))
    } else {
        start until end
    }

    private fun defaultColorAtCursor(): Int? {
        val body = document ?: return null
        return body.styleAt((start - 1).coerceAtLeast(0))["foregroundColorRGB"]?.jsonPrimitive?.intOrNull
    }

    private fun submit(store: LocalDataStore, space: String, intent: NoteSaveIntent) {
        val current = note
        val body = document
        val hasTitle = current?.title?.isNotBlank() == true
        val hasBody = body?.plainText?.isNotBlank() == true || body?.attachments?.isNotEmpty() == true
        // An empty note created in this session is removed again when leaving.
        if (creatingSession && !hasTitle && !hasBody && intent == NoteSaveIntent.Back && !isNew) {
            if (!delete(store, space)) {
                enqueueSave(intent)
            }
            return
        } else if (current == null || body == null || (creatingSession && !hasTitle && !hasBody) || (!isNew && !dirty)) {
            onSaved(intent)
            return
        }
        // Values are captured now, because document and paper may change while the write runs.
        val submittedPaper = paper
        val paperChanged = submittedPaper != lastSavedPaper
        val created = isNew
        // Records the base save, whether the timer triggered this save and whether the paper
        // changed.
        val revision = NoteDocumentRevision(
            baseSaveId,
            intent == NoteSaveIntent.Timer,
            paperChanged,
        )
        var saved: NoteSaveData? = null
        activeSave = intent
        val accepted = store.writeNote(space, {
            baseSaveId = checkNotNull(saved).uuid
            lastSavedDocument = body
            lastSavedPaper = submittedPaper
            if (document === body) restoreRequiresSave = false
            isNew = false
            // If edits arrived during the write, Back and Statistics are queued again instead of
            // navigating. Other intents wait for a later request.
            if (!dirty) onSaved(intent) else if (intent == NoteSaveIntent.Back || intent == NoteSaveIntent.Statistics) {
                enqueueSave(intent)
            }
        }, {
            // Clears activeSave. A null saved marks the save as failed and discards any queued
            // intent.
            activeSave = null
            saveFailed = saved == null
            if (saveFailed) pendingSave = null
        }) {
            saved = saveNote(
                current.copy(background_color_rgb = submittedPaper.toLong()),
                created,
                revision,
                body.encode(),
                body.plainText,
            )
        }
        // A refused write is queued again for the collector to retry.
        if (!accepted) {
            activeSave = null
            enqueueSave(intent)
        }
    }

    private fun onSaved(intent: NoteSaveIntent) {
        // Only Back and Statistics set a destination.
        if (intent == NoteSaveIntent.Back || intent == NoteSaveIntent.Statistics) destination = intent
    }

}
