/*
 * Tests note writes through a real CoreRepository: versioned saves, metadata edits, categories and
 * image import. Each save passes a NoteDocumentRevision that names the save the edit builds on, so
 * saves form a chain. A save that names an older link is refused. Rows are read back by decoding
 * snapshot JSON into the app's note data classes. The second test imports a file and resolves the
 * stored copy within the open space.
 */
package com.calbevex.iplan.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import uniffi.iplan_core_ffi.CoreFailure
import java.io.File
import java.nio.file.Files

/** The note writes of CoreRepository (saveNote, editNoteMetadata, createNoteCategory, images). */
@RunWith(AndroidJUnit4::class)
class CoreNotesTest {
    private val root: File = Files.createTempDirectory("notes").toFile()
    private val json = Json { encodeDefaults = true }
    private val repository = deviceRepository(root)

    @After
    fun cleanUp() = runBlocking<Unit> {
        repository.stopCloud()
        root.deleteRecursively()
    }

    /**
     * The text is spliced in unescaped, so callers pass text without quotes or backslashes.
     */
    private fun doc(text: String) = """{"version":2,"string":"$text","runs":[]}"""

    /**
     * latest is the uuid of the newest save the edit builds on, and null for a new note. The plain
     * text argument becomes the note's legacy_content.
     */
    private fun save(note: ProjectNoteData, isNew: Boolean, latest: String?, text: String, paperChanged: Boolean = false): NoteSaveData =
        runBlocking { repository.saveNote(note, isNew, NoteDocumentRevision(latest, false, paperChanged), doc(text), text) }

    private inline fun <reified T> rows(kind: CoreKind): List<T> =
        runBlocking { repository.snapshot() }.get(kind).map { json.decodeFromJsonElement<T>(it.data) }

    private fun note(id: String) = rows<ProjectNoteData>(CoreKind.ProjectNote).single { it.uuid == id }

    @Test
    fun savesVersionsRefusesStaleSavesAndEditsMetadata() = runBlocking<Unit> {
        // The draft's uuid is reused for every save below, so they all write the same note.
        val draft = json.decodeFromJsonElement<ProjectNoteData>(repository.draft(CoreKind.ProjectNote).data)
        val first = save(draft.copy(title = "日记"), true, null, "第一版")
        // Only this save sets paperChanged. The third save passes the draft's default colour
        // without it, and the stored colour stays 0xFFF0C0.
        val second = save(draft.copy(background_color_rgb = 0xFFF0C0), false, first.uuid, "第二版 改", paperChanged = true)
        val third = save(draft, false, second.uuid, "第三版")
        // the history, newest first as noteVersions orders it
        val history = rows<NoteSaveData>(CoreKind.NoteSave).filter { it.note_id == draft.uuid }
            .sortedWith(compareByDescending<NoteSaveData> { it.created_at }.thenByDescending { it.uuid })
        assertEquals(listOf(third, second, first), history)
        assertEquals(0xFFF0C0L, note(draft.uuid).background_color_rgb)

        val revision = repository.snapshot().revision
        // The third save is now newest, so building on the second is a Conflict, and the revision
        // stays unchanged.
        assertThrows(CoreFailure.Conflict::class.java) { save(draft, false, second.uuid, "旧版上的修改") }
        assertEquals(revision, repository.snapshot().revision)

        // restore: the first version's body saved on top
        val restored = save(draft, false, third.uuid, "第一版")
        // The restore is a new save on top of the third one, carrying the first version's text.
        assertEquals(first.content, restored.content)
        assertEquals("第一版", note(draft.uuid).legacy_content)
        // The title set by the first save survives later saves that carry the draft's own title.
        assertEquals("日记", note(draft.uuid).title)
        assertEquals(3L, rows<NoteWordCountRecordData>(CoreKind.NoteWordCountRecord).single().delta)

        repository.editNoteMetadata(draft.uuid, "title", JsonPrimitive("周记"))
        // Passing a note id assigns the new category to that note; passing null, as below, only
        // creates it.
        val work = repository.createNoteCategory("工作", draft.uuid)
        assertEquals(work.uuid, note(draft.uuid).category_id)
        val life = repository.createNoteCategory("生活", null)
        repository.editNoteMetadata(draft.uuid, "category", JsonPrimitive(life.uuid))
        assertEquals("周记" to life.uuid, note(draft.uuid).let { it.title to it.category_id })
        // The uuid field cannot be edited.
        assertThrows(CoreFailure.Invalid::class.java) { runBlocking { repository.editNoteMetadata(draft.uuid, "uuid", JsonPrimitive("x")) } }
        repository.delete(CoreKind.NoteCategory, life.uuid)
        // Deleting a category clears the reference from notes that used it.
        assertNull(note(draft.uuid).category_id)
        repository.delete(CoreKind.ProjectNote, draft.uuid)
        // Deleting the note removes all of its saves.
        assertEquals(emptyList<NoteSaveData>(), rows<NoteSaveData>(CoreKind.NoteSave))
    }

    @Test
    fun importedImageResolvesToACopyOfItsBytes() = runBlocking<Unit> {
        val picked = File(root, "picked.tmp").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)) }
        val bytes = picked.readBytes()
        val reference = repository.importNoteImage(picked, "image/png", "Robolectric")
        // The source is deleted before resolving, so the bytes checked below come from the
        // repository's own copy.
        picked.delete()
        val space = repository.cloudSnapshot().space.id
        assertArrayEquals(bytes, File(repository.noteImagePath(space, reference)!!).readBytes())
        assertNull(repository.noteImagePath(space, "missing.png"))
        // A path that climbs out with ".." resolves to null, like a missing name.
        assertNull(repository.noteImagePath(space, "../store.json"))
        // asked for another space than the one open, the repository refuses
        assertThrows(IllegalStateException::class.java) { runBlocking { repository.noteImagePath("other", reference) } }
    }
}
