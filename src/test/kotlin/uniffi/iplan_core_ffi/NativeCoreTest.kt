/*
 * Exercises the native core through CloudService.open over a temporary root with no stored
 * credentials. Entities go in and out as JSON text, each a kind plus a data object. Drafts come
 * from newEntity and are extended with extra fields. One test covers the default planner and
 * inbox, revision counting, delete cascades and reopening; another creates each listed kind and
 * decodes it with the app's serializers; a third covers rejected input leaving the revision
 * unchanged. cleanUp deletes the root after each test.
 */
package uniffi.iplan_core_ffi

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.*
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files

/** The native core through the bindings and JNA, as the app's CoreRepository opens it. */
@RunWith(AndroidJUnit4::class)
class NativeCoreTest {
    private val root: File = Files.createTempDirectory("core").toFile()
    private val json = Json { encodeDefaults = true }

    /**
     * Counts load calls, always answers null and never stores anything.
     */
    private class NoCredentials : SecureCredentials {
        var loads = 0
        override fun load(environment: String): String? = null.also { loads++ }
        override fun save(environment: String, value: String) = Unit
    }

    /**
     * Each call reopens the same root, so a second open in one test sees what the first saved.
     */
    private fun open(credentials: SecureCredentials = NoCredentials()) =
        CloudService.open(root.path, false, "我的计划本", credentials)

    private fun obj(text: String) = json.parseToJsonElement(text).jsonObject
    private fun JsonObject.data() = getValue("data").jsonObject
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content
    private fun entity(kind: String, data: JsonObject) = JsonObject(mapOf("kind" to JsonPrimitive(kind), "data" to data)).toString()
    /**
     * Map plus replaces any key of the draft that the given fields also name.
     */
    private fun CoreService.draft(kind: String, vararg fields: Pair<String, JsonElement>) =
        JsonObject(obj(newEntity(kind)).data() + fields)
    /**
     * Reads the entities array of dataSnapshot; each element has a kind and a data object.
     */
    private fun CoreService.entities() = obj(dataSnapshot()).getValue("entities").jsonArray.map { it.jsonObject }

    @After
    fun cleanUp() {
        root.deleteRecursively()
    }

    @Test
    fun guestCloudKeepsEntitiesAcrossReopen() {
        val credentials = NoCredentials()
        val cloud = open(credentials)
        // Opening asks the credentials once.
        assertEquals(1, credentials.loads)
        val state = obj(cloud.snapshot())
        assertTrue(state.getValue("space").jsonObject.text("id").isNotEmpty())
        cloud.setForeground(true)
        cloud.networkAvailable()
        val core = cloud.activeCore()
        assertEquals(5u, core.apiVersion())

        // initializeLocalData: the default planner and its inbox
        val planner = core.entities().single { it.text("kind") == "project" }.data()
        assertEquals("我的计划本", planner.text("name"))
        val inbox = core.entities().single { it.text("kind") == "task_list" }.data()
        assertEquals(planner.text("uuid"), inbox.text("project_id"))

        val start = core.revision()
        val task = obj(core.create(entity("task", core.draft("task", "name" to JsonPrimitive("买牛奶"), "task_list_id" to inbox.getValue("uuid"))))).data()
        val subtask = core.draft("subtask", "task_id" to task.getValue("uuid"), "title" to JsonPrimitive("全脂"))
        core.create(entity("subtask", subtask))
        val habit = obj(core.create(entity("habit", core.draft("habit", "title" to JsonPrimitive("跑步"))))).data()
        val checkIn = core.draft("habit_check_in", "habit_id" to habit.getValue("uuid"), "check_in_at" to JsonPrimitive(1.7123456E9))
        core.create(entity("habit_check_in", checkIn))
        // Four creates raise the revision by 4.
        assertEquals(start + 4u, core.revision())

        // update takes the whole data object, here with only the name replaced.
        val renamed = obj(core.update(entity("task", JsonObject(task + ("name" to JsonPrimitive("买酸奶")))))).data()
        assertEquals("买酸奶", renamed.text("name"))
        assertEquals("买酸奶", obj(core.get("task", task.text("uuid"))).data().text("name"))
        assertEquals(1, json.parseToJsonElement(core.list("project", "{\"limit\":1}")).jsonArray.size)

        // a habit takes its check-ins along; a task its subtasks
        core.delete("habit", habit.text("uuid"))
        // get answers the text "null" for a missing entity; the check-in went with its habit.
        assertEquals("null", core.get("habit_check_in", checkIn.text("uuid")))
        // Six since start: the four creates at +4, then the rename and the habit delete together
        // add 2.
        assertEquals(start + 6u, core.revision())

        val snapshot = obj(core.dataSnapshot())
        assertEquals(core.revision().toLong(), snapshot.getValue("revision").jsonPrimitive.long)
        // The habit and its check-in are gone; the order shows project, task_list, task, subtask.
        assertEquals(listOf("project", "task_list", "task", "subtask"), core.entities().map { it.text("kind") })
        val revision = core.revision()
        core.close()
        cloud.stop()
        cloud.close()

        // Fresh NoCredentials on the same root.
        val again = open()
        val reopened = again.activeCore()
        assertEquals(revision, reopened.revision())
        assertEquals("买酸奶", obj(reopened.get("task", task.text("uuid"))).data().text("name"))
        // The whole snapshot text, revision included, is the same after reopening.
        assertEquals(snapshot.toString(), obj(reopened.dataSnapshot()).toString())
        reopened.delete("task", task.text("uuid"))
        // Deleting the task also removed its subtask.
        assertEquals(listOf("project", "task_list"), reopened.entities().map { it.text("kind") })
        reopened.close()
        again.close()
    }

    @Test
    fun everyKindRoundTripsInTheShapeOfItsDataClass() {
        // Insertion order of this map is the kind order the assertion below expects.
        val shapes: Map<String, KSerializer<*>> = mapOf(
            "project" to ProjectData.serializer(), "task_list" to TaskListData.serializer(), "plan" to PeriodPlanData.serializer(),
            "task" to TaskData.serializer(), "subtask" to TaskSubtaskData.serializer(), "habit" to HabitData.serializer(),
            "habit_goal" to HabitGoalData.serializer(), "habit_check_in" to HabitCheckInData.serializer(),
            "habit_metric" to HabitMetricData.serializer(), "habit_metric_record" to HabitMetricRecordData.serializer(),
            "focus_record" to FocusRecordData.serializer(), "note_category" to NoteCategoryData.serializer(),
            "note" to ProjectNoteData.serializer(), "note_save" to NoteSaveData.serializer(),
            "note_word_count" to NoteWordCountRecordData.serializer(), "anniversary_category" to AnniversaryCategoryData.serializer(),
            "anniversary" to AnniversaryData.serializer(),
        )
        val cloud = open()
        val core = cloud.activeCore()
        // Created before the loop, so habit_goal and focus_record drafts can point at it. Because
        // this habit precedes the plan, the assertion below holds only if the snapshot groups
        // entities by kind in the map's order.
        val habit = obj(core.create(entity("habit", core.draft("habit")))).data().getValue("uuid")
        val parents = mapOf("habit_goal" to "habit_id", "focus_record" to "habit_id")
        for (kind in shapes.keys) {
            // listOfNotNull gives zero or one pair. For habit_goal it is habit_id to the habit;
            // for plan it is empty, so the draft stays as newEntity made it.
            val draft = core.draft(kind, *listOfNotNull(parents[kind]?.let { it to habit }).toTypedArray())
            core.create(entity(kind, draft))
        }
        val entities = core.entities()
        assertEquals(shapes.keys.toList(), entities.map { it.text("kind") }.distinct())
        // decodeFromJsonElement throws on a shape that does not fit, which fails the test.
        entities.forEach { json.decodeFromJsonElement(shapes.getValue(it.text("kind")), it.data()) }
        core.close()
        cloud.close()
    }

    @Test
    fun rejectsAnEntityWithAMissingOrUnknownField() {
        val cloud = open()
        val core = cloud.activeCore()
        val revision = core.revision()
        val draft = core.draft("task")
        // Removing name must fail with a message naming the field.
        val missing = assertThrows(CoreFailure.Invalid::class.java) { core.create(entity("task", JsonObject(draft - "name"))) }
        assertTrue(missing.message!!.contains("name"))
        // An extra field, title, is rejected as well.
        val extra = JsonObject(draft + ("title" to JsonPrimitive("x")))
        assertThrows(CoreFailure.Invalid::class.java) { core.create(entity("task", extra)) }
        // An unknown kind fails already in newEntity.
        assertThrows(CoreFailure.Invalid::class.java) { core.newEntity("tasks") }
        // None of the three failures changed the revision.
        assertEquals(revision, core.revision())
        // No task was stored, so an empty filter lists nothing.
        assertEquals(JsonArray(emptyList()), json.parseToJsonElement(core.list("task", "{}")))
        core.close()
        cloud.close()
    }
}
