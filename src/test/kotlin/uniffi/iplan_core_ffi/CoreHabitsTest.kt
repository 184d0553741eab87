package uniffi.iplan_core_ffi

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.FocusRecordData
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Habits, goals, check-ins and focus records through CoreService (CoreRepository's habit methods
 * live in CoreRepository.2.kt, which does not compile yet); the timer segments are built the way
 * CoreRepository.saveHabitTimer builds them.
 */
@RunWith(AndroidJUnit4::class)
class CoreHabitsTest {
    private val root = Files.createTempDirectory("habits").toFile()
    private val cloud = CloudService.open(root.path, false, "计划本", object : SecureCredentials {
        override fun load(environment: String): String? = null
        override fun save(environment: String, value: String) = Unit
    })
    private val core = cloud.activeCore()

    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content
    private fun value(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }
    private fun draft(kind: String, vararg fields: Pair<String, Any?>) =
        JsonObject(obj(core.newEntity(kind)).getValue("data").jsonObject + fields.map { it.first to value(it.second) })
    private fun create(kind: String, vararg fields: Pair<String, Any?>) =
        obj(core.create("""{"kind":"$kind","data":${draft(kind, *fields)}}""")).getValue("data").jsonObject
    private fun all(kind: String) = obj(core.dataSnapshot()).getValue("entities").jsonArray.map { it.jsonObject }
        .filter { it.text("kind") == kind }.map { it.getValue("data").jsonObject }

    /** Epoch seconds of 2024-06-[day] hh:mm at +08:00. */
    private fun at(day: Int, hour: Int = 12, minute: Int = 0) =
        LocalDateTime.of(2024, 6, day, hour, minute).toEpochSecond(ZoneOffset.ofHours(8))
    private fun status(goal: JsonObject, day: Int) =
        obj(core.goalStatus(goal.text("uuid"), """{"now":${at(day).toDouble()},"time_zone":"GMT+08:00","week_start_day":1}"""))
    private fun progress(completed: Int, required: Int, achieved: Boolean) =
        obj("""{"completed":$completed,"required":$required,"achieved":$achieved}""")

    @After
    fun close() {
        core.close()
        cloud.close()
        root.deleteRecursively()
    }

    @Test
    fun goalsFollowCheckInsAndTheHabitTakesEverythingAlong() {
        val daily = draft("habit_goal")
        val week = draft("habit_goal", "period_mode" to "bounded", "start_date" to "2024-06-10", "end_date" to "2024-06-16",
            "requirement_mode" to "cumulative", "requirement_scope" to "whole_range", "target_count" to 3)
        core.createHabitWithGoals(draft("habit", "title" to "跑步").toString(), JsonArray(listOf(daily, week)).toString())
        val habit = all("habit").single().getValue("uuid")
        assertEquals(listOf(habit, habit), all("habit_goal").map { it.getValue("habit_id") })
        val noTarget = JsonObject(daily + ("target_count" to JsonPrimitive(0))).toString()
        assertThrows(CoreFailure.Invalid::class.java) { core.draftHabitGoalStatus(noTarget, """{"now":0,"time_zone":"UTC","week_start_day":1}""") }

        listOf(10, 11, 12).forEach { create("habit_check_in", "habit_id" to habit, "check_in_at" to at(it, 23, 30)) }
        assertEquals(progress(1, 1, true), status(daily, 12).getValue("current"))
        assertEquals(progress(0, 1, false), status(daily, 13).getValue("current"))
        assertEquals("not_started", status(week, 9).text("lifecycle"))
        assertEquals(progress(2, 3, false), status(week, 11).getValue("overall"))
        assertEquals("completed", status(week, 12).text("lifecycle"))

        // a timer from 23:30 to 00:45 is saved as two records; the retry changes nothing
        val id = UUID.randomUUID().toString()
        val midnight = at(13, 0)
        val segments = listOf(
            FocusRecordData(id, habit.jsonPrimitive.content, null, at(12, 23, 30).toDouble(), 1800.0, true),
            FocusRecordData(UUID.nameUUIDFromBytes("$id:${midnight * 1000}".encodeToByteArray()).toString(),
                habit.jsonPrimitive.content, null, midnight.toDouble(), 2700.0, true),
        )
        core.saveHabitTimer(Json.encodeToString(segments))
        val revision = core.revision()
        core.saveHabitTimer(Json.encodeToString(segments))
        assertEquals(revision, core.revision())
        assertEquals(segments.map { it.uuid }.toSet(), all("focus_record").map { it.text("uuid") }.toSet())

        // a backfill over the first segment replaces it
        val first = all("focus_record").single { it.text("uuid") == id }
        val saved = core.saveFocusBackfill(buildJsonObject {
            put("habit_id", habit)
            put("start_at", at(12, 23, 0))
            put("end_at", midnight)
            put("original", JsonNull)
            put("confirmed_overlaps", JsonArray(listOf(first)))
        }.toString())
        assertEquals(setOf(saved, segments[1].uuid), all("focus_record").map { it.text("uuid") }.toSet())

        val metric = create("habit_metric", "habit_id" to habit, "name" to "距离", "unit" to "km")
        create("habit_metric_record", "metric_id" to metric.getValue("uuid"), "value" to 5.0)
        core.delete("habit", habit.jsonPrimitive.content)
        val kinds = obj(core.dataSnapshot()).getValue("entities").jsonArray.map { it.jsonObject.text("kind") }.toSet()
        assertEquals(setOf("project", "task_list"), kinds)
    }

    @Test
    fun reorderRenumbersTheShownOrderAndRefusesAnOutdatedOne() {
        val ids = listOf("读书", "跑步", "冥想").map { create("habit", "title" to it).text("uuid") }
        val moved = listOf(ids[1], ids[2], ids[0])
        core.reorderHabits(Json.encodeToString(moved), Json.encodeToString(ids))
        assertEquals(moved, all("habit").sortedBy { it.text("sort_order").toLong() }.map { it.text("uuid") })
        assertThrows(CoreFailure.Conflict::class.java) { core.reorderHabits(Json.encodeToString(ids), Json.encodeToString(ids)) }
        core.patchHabitConfiguration(ids[0], """{"title":"精读","color":null,"is_enable_focus_function":false}""")
        assertEquals("精读", all("habit").single { it.text("uuid") == ids[0] }.text("title"))
        assertThrows(CoreFailure.Invalid::class.java) { core.patchHabitConfiguration(ids[0], """{"sort_order":0}""") }
    }
}
