/*
 * Runs habits, their goals, check-ins, focus timers and metrics through a real CoreRepository kept
 * in its own temporary directory. Small helpers turn Kotlin pairs into JSON field maps, patch them
 * onto fresh drafts, save them, and read rows back from the snapshot, so each test is a chain of
 * writes followed by snapshot checks. Goal progress is read with goalStatus for saved goals or
 * draftHabitGoalStatus for unsaved drafts. Both return JSON objects whose "current", "overall" and
 * "lifecycle" entries are compared against expected values. After each test, cloud work is stopped
 * and the directory is deleted.
 */
package com.calbevex.iplan.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import uniffi.iplan_core_ffi.CoreFailure
import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID

/** Habits, goals, check-ins and focus records through CoreRepository. */
@RunWith(AndroidJUnit4::class)
class CoreHabitsTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own directory and
     * repository.
     */
    private val root = Files.createTempDirectory("habits").toFile()
    private val repository = deviceRepository(root)
    /**
     * Read once, at construction. Every date in the tests is an offset from this value.
     */
    private val today = LocalDate.now()

    @After
    fun close() = runBlocking<Unit> {
        // Cloud work is stopped before the files it uses are deleted.
        repository.stopCloud()
        root.deleteRecursively()
    }

    /**
     * Maps values to JSON elements: null becomes JsonNull, JSON elements pass through, and numbers
     * and booleans become typed primitives. Anything else becomes a string through toString, so a
     * LocalDate becomes its ISO text, for example "2024-01-15".
     */
    private fun value(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }
    /**
     * Built with associate, so if a key is repeated the last pair wins.
     */
    private fun fields(vararg fields: Pair<String, Any?>) = fields.associate { it.first to value(it.second) }
    /**
     * Builds an unsaved draft; nothing reaches the store until create or a repository write uses
     * it.
     */
    private fun draft(kind: CoreKind, vararg fields: Pair<String, Any?>) = runBlocking { repository.draft(kind).patch(fields(*fields)) }
    private fun create(kind: CoreKind, vararg fields: Pair<String, Any?>) = runBlocking { repository.save(draft(kind, *fields), true) }
    private fun all(kind: CoreKind) = runBlocking { repository.snapshot().get(kind) }
    private fun revision() = runBlocking { repository.snapshot().revision }
    /**
     * The second argument is 1 in every status call in this file.
     */
    private fun status(goal: LocalEntity) = runBlocking { repository.goalStatus(goal.id, 1) }
    /**
     * For example, progress(1, 2, false) gives {"completed":1,"required":2,"achieved":false}. It
     * is compared as a JSON object, so key order does not matter.
     */
    private fun progress(completed: Int, required: Int, achieved: Boolean) =
        Json.parseToJsonElement("""{"completed":$completed,"required":$required,"achieved":$achieved}""")

    @Test
    fun goalsFollowCheckInsAndTheHabitTakesEverythingAlong() = runBlocking<Unit> {
        val daily = draft(CoreKind.HabitGoal)
        // Runs from yesterday to five days ahead and needs two check-ins in total over the whole
        // range.
        val range = draft(CoreKind.HabitGoal, "period_mode" to "bounded", "start_date" to today.minusDays(1), "end_date" to today.plusDays(5),
            "requirement_mode" to "cumulative", "requirement_scope" to "whole_range", "target_count" to 2)
        // Both drafts are attached to the new habit; the next check reads their habit_id.
        repository.createHabitWithGoals(fields("title" to "跑步"), listOf(daily, range))
        val habit = all(CoreKind.Habit).single().id
        assertEquals(listOf(habit, habit), all(CoreKind.HabitGoal).map { it.text("habit_id") })
        // A target of zero is refused as Invalid, even for an unsaved draft.
        assertThrows(CoreFailure.Invalid::class.java) { runBlocking { repository.draftHabitGoalStatus(daily.patch(fields("target_count" to 0)), 1) } }
        val later = range.patch(fields("start_date" to today.plusDays(1)))
        // Checked unsaved, a range that starts tomorrow is not_started. The saved range keeps its
        // start of yesterday.
        assertEquals("not_started", repository.draftHabitGoalStatus(later, 1).getValue("lifecycle").jsonPrimitive.content)

        // late-evening check-ins count for their own day; the day before the range does not count
        listOf(2L, 1L).forEach { create(CoreKind.HabitCheckIn, "habit_id" to habit, "check_in_at" to today.minusDays(it).atTime(23, 30).seconds()) }
        // No check-in falls on today, so daily is at 0 of 1. Of the 23:30 check-ins, only
        // yesterday's is inside the range, so the range is at 1 of 2.
        assertEquals(progress(0, 1, false), status(daily).getValue("current"))
        assertEquals(progress(1, 2, false), status(range).getValue("overall"))
        assertEquals("in_progress", status(range).getValue("lifecycle").jsonPrimitive.content)
        create(CoreKind.HabitCheckIn, "habit_id" to habit, "check_in_at" to today.seconds())
        // Today's check-in completes the daily goal, and it is the range's second, so the range
        // reaches 2 of 2 and is completed.
        assertEquals(progress(1, 1, true), status(daily).getValue("current"))
        assertEquals("completed", status(range).getValue("lifecycle").jsonPrimitive.content)

        // a timer from 23:30 to 00:45 (Shanghai) is saved as two records; the retry changes nothing
        val shanghai = ZoneId.of("Asia/Shanghai")
        val midnight = LocalDate.of(2024, 6, 13).atStartOfDay(shanghai).toInstant().toEpochMilli()
        // Starts 30 minutes (1,800,000 ms) before local midnight and ends 45 minutes (2,700,000
        // ms) after it.
        val session = RunningHabitSession(habit, UUID.randomUUID().toString(), midnight - 1_800_000, midnight + 2_700_000, shanghai.id)
        repository.saveHabitTimer(session)
        val before = revision()
        repository.saveHabitTimer(session)
        assertEquals(before, revision())
        // The second record's id is a name-based UUID of "<recordId>:<midnight millis>". This is
        // why a repeated save lands on the same rows.
        val second = UUID.nameUUIDFromBytes("${session.recordId}:$midnight".encodeToByteArray()).toString()
        val records = all(CoreKind.FocusRecord).associate { it.id to it.number("duration") }
        // Durations are in seconds: 1800 before midnight and 2700 after it.
        assertEquals(mapOf(session.recordId to 1800.0, second to 2700.0), records)

        // a backfill over the first segment replaces it
        val first = all(CoreKind.FocusRecord).single { it.id == session.recordId }
        // Times are passed in epoch seconds: from one hour before midnight up to midnight. The
        // listed first segment is replaced, and the segment after midnight stays.
        val saved = repository.saveFocusBackfill(habit, (midnight - 3_600_000) / 1000, midnight / 1000, null, listOf(first))
        assertEquals(setOf(saved, second), all(CoreKind.FocusRecord).map { it.id }.toSet())

        // a monthly goal over 2024-01-15 … 03-10 has three months; the checks on Jan 31 and Feb 1 fill two of them
        listOf(LocalDate.of(2024, 1, 31), LocalDate.of(2024, 2, 1)).forEach { create(CoreKind.HabitCheckIn, "habit_id" to habit, "check_in_at" to it.atTime(12, 0).seconds()) }
        val monthly = draft(CoreKind.HabitGoal, "habit_id" to habit, "period_mode" to "bounded", "start_date" to "2024-01-15", "end_date" to "2024-03-10",
            "requirement_mode" to "cumulative", "requirement_scope" to "month", "target_count" to 1)
        // The draft is unsaved but names the habit, so its status is computed from the habit's
        // stored check-ins.
        assertEquals(progress(2, 3, false), repository.draftHabitGoalStatus(monthly, 1).getValue("overall"))

        val metric = create(CoreKind.HabitMetric, "habit_id" to habit, "name" to "距离", "unit" to "km")
        create(CoreKind.HabitMetricRecord, "metric_id" to metric.id, "value" to 5.0)
        repository.delete(CoreKind.Habit, habit)
        // After the delete, only the rows a fresh repository already holds remain: its project and
        // task list.
        assertEquals(setOf(CoreKind.Project, CoreKind.TaskList), repository.snapshot().entities.filterValues { it.isNotEmpty() }.keys)
    }

    @Test
    fun reorderRenumbersTheShownOrderAndRefusesAnOutdatedOne() = runBlocking<Unit> {
        val ids = listOf("读书", "跑步", "冥想").map { create(CoreKind.Habit, "title" to it).id }
        val moved = listOf(ids[1], ids[2], ids[0])
        // The first list is the new order and the second is the order the caller last saw;
        // sort_order is renumbered to follow the new order.
        repository.reorderHabits(moved, ids)
        assertEquals(moved, all(CoreKind.Habit).sortedBy { it.number("sort_order") }.map { it.id })
        // The stored order is now moved, so naming ids as the seen order is a Conflict.
        assertThrows(CoreFailure.Conflict::class.java) { runBlocking { repository.reorderHabits(ids, ids) } }
        repository.patchHabitConfiguration(ids[0], fields("title" to "精读", "color" to null, "is_enable_focus_function" to false))
        assertEquals("精读", all(CoreKind.Habit).single { it.id == ids[0] }.text("title"))
        // sort_order is not accepted through patchHabitConfiguration and is refused as Invalid.
        assertThrows(CoreFailure.Invalid::class.java) { runBlocking { repository.patchHabitConfiguration(ids[0], fields("sort_order" to 0)) } }
    }
}
