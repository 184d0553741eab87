package uniffi.iplan_core_ffi

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.NoteCategoryData
import com.calbevex.iplan.data.NoteDocumentRevision
import com.calbevex.iplan.data.NoteSaveData
import com.calbevex.iplan.data.NoteWordCountRecordData
import com.calbevex.iplan.data.ProjectNoteData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files

/**
 * The note calls as CoreRepository makes them (CoreRepository.saveNote etc.; the repository class and
 * the editor session do not compile yet, so CoreService is called directly with the same JSON).
 */
@RunWith(AndroidJUnit4::class)
class CoreNotesTest {
    private val root: File = Files.createTempDirectory("notes").toFile()
    private val json = Json { encodeDefaults = true }
    private val cloud = CloudService.open(root.path, false, "我的计划本", object : SecureCredentials {
        override fun load(environment: String): String? = null
        override fun save(environment: String, value: String) = Unit
    })
    private val core = cloud.activeCore()

    @After
    fun cleanUp() {
        core.close()
        cloud.close()
        root.deleteRecursively()
    }

    private fun doc(text: String) = """{"version":2,"string":"$text","runs":[]}"""

    private fun save(note: ProjectNoteData, isNew: Boolean, latest: String?, text: String, paperChanged: Boolean = false): NoteSaveData =
        json.decodeFromString(core.saveNoteEditorDocument(json.encodeToString(note), isNew,
            json.encodeToString(NoteDocumentRevision(latest, false, paperChanged)), doc(text), text, "2024-04-01"))

    private inline fun <reified T> rows(kind: String): List<T> =
        json.parseToJsonElement(core.dataSnapshot()).jsonObject.getValue("entities").jsonArray.map { it.jsonObject }
            .filter { it.getValue("kind").jsonPrimitive.content == kind }.map { json.decodeFromJsonElement<T>(it.getValue("data")) }

    private fun note(id: String) = rows<ProjectNoteData>("note").single { it.uuid == id }

    @Test
    fun savesVersionsRefusesStaleSavesAndEditsMetadata() {
        val draft = json.decodeFromJsonElement<ProjectNoteData>(json.parseToJsonElement(core.newEntity("note")).jsonObject.getValue("data"))
        val first = save(draft.copy(title = "日记"), true, null, "第一版")
        val second = save(draft.copy(background_color_rgb = 0xFFF0C0), false, first.uuid, "第二版 改", paperChanged = true)
        val third = save(draft, false, second.uuid, "第三版")
        // the history, newest first as noteVersions orders it
        val history = rows<NoteSaveData>("note_save").filter { it.note_id == draft.uuid }
            .sortedWith(compareByDescending<NoteSaveData> { it.created_at }.thenByDescending { it.uuid })
        assertEquals(listOf(third, second, first), history)
        assertEquals(0xFFF0C0L, note(draft.uuid).background_color_rgb)

        val revision = core.revision()
        assertThrows(CoreFailure.Conflict::class.java) { save(draft, false, second.uuid, "旧版上的修改") }
        assertEquals(revision, core.revision())

        // restore: the first version's body saved on top
        val restored = save(draft, false, third.uuid, "第一版")
        assertEquals(first.content, restored.content)
        assertEquals("第一版", note(draft.uuid).legacy_content)
        assertEquals("日记", note(draft.uuid).title)
        assertEquals(3L, rows<NoteWordCountRecordData>("note_word_count").single().delta)

        core.editNoteMetadata(draft.uuid, """{"field":"title","value":"周记"}""")
        val work = json.decodeFromString<NoteCategoryData>(core.createNoteCategory("工作", draft.uuid))
        assertEquals(work.uuid, note(draft.uuid).category_id)
        val life = json.decodeFromString<NoteCategoryData>(core.createNoteCategory("生活", null))
        core.editNoteMetadata(draft.uuid, """{"field":"category","value":"${life.uuid}"}""")
        assertEquals("周记" to life.uuid, note(draft.uuid).let { it.title to it.category_id })
        assertThrows(CoreFailure.Invalid::class.java) { core.editNoteMetadata(draft.uuid, """{"field":"uuid","value":"x"}""") }
        core.delete("note_category", life.uuid)
        assertNull(note(draft.uuid).category_id)
        core.delete("note", draft.uuid)
        assertEquals(emptyList<NoteSaveData>(), rows<NoteSaveData>("note_save"))
    }

    @Test
    fun importedImageResolvesToACopyOfItsBytes() {
        val picked = File(root, "picked.tmp").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)) }
        val bytes = picked.readBytes()
        val reference = core.importNoteImage(picked.path, "image/png", "Robolectric")
        picked.delete()
        assertArrayEquals(bytes, File(core.noteImagePath(reference)!!).readBytes())
        assertNull(core.noteImagePath("missing.png"))
        assertNull(core.noteImagePath("../store.json"))
    }
}
