/*
 * Provides deviceRepository, which builds a CoreRepository over one temporary directory the way
 * the app does. The class then tests tasks, lists, plans and two pure functions of the native
 * core. Repository tests write through saveTask, mutateTasks, schedule and plan calls and check
 * rows decoded from the snapshot. mutateTasks takes one JSON action object, with a "type" and its
 * fields, plus a set of task ids. Reorder actions carry the revision the caller saw, so writes
 * made since then make them fail. taskListGroups and calendarLayoutWeek take JSON text and return
 * JSON text, and they are checked without the repository.
 */
package com.calbevex.iplan.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.R
import com.calbevex.iplan.feature.calendar.LayoutKind
import com.calbevex.iplan.feature.calendar.LayoutMetrics
import com.calbevex.iplan.feature.calendar.LayoutOutput
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uniffi.iplan_core_ffi.CoreFailure
import uniffi.iplan_core_ffi.calendarLayoutWeek
import uniffi.iplan_core_ffi.taskListGroups
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId

/**
 * A CoreRepository built as LocalDataStore builds it, over [root] as one device's files: its own
 * credentials (AndroidSecureCredentials under [root]/no-backup) and image root.
 */
internal fun deviceRepository(root: File): CoreRepository {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Only the no-backup directory is redirected, so credentials and image files land under root.
    val device = object : Application() { override fun getNoBackupFilesDir() = File(root, "no-backup") }
    // The default planner name comes from the real app's string resources.
    return CoreRepository(root.path, "production", { app.getString(R.string.default_planner_name) },
        AndroidSecureCredentials(device), device.noBackupFilesDir.resolve("image-resources").path)
}

/** Tasks, plans and lists through CoreRepository, and the two pure engines of the native core. */
@RunWith(AndroidJUnit4::class)
class CoreTasksTest {
    private val root = Files.createTempDirectory("tasks").toFile()
    private val json = Json { encodeDefaults = true }
    private val repository = deviceRepository(root)
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now()
    private val shanghai = ZoneId.of("Asia/Shanghai")

    @After
    fun close() = runBlocking<Unit> {
        repository.stopCloud()
        root.deleteRecursively()
    }

    /**
     * A shorter name for the seconds() extension used throughout.
     */
    private fun LocalDate.at() = seconds()
    private fun revision() = runBlocking { repository.snapshot().revision }
    private fun rows(kind: CoreKind) = runBlocking { repository.snapshot().get(kind) }
    private fun row(kind: CoreKind, id: String) = rows(kind).single { it.id == id }
    private fun task(id: String) = json.decodeFromJsonElement<TaskData>(row(CoreKind.Task, id).data)
    private fun draft(kind: CoreKind) = runBlocking { repository.draft(kind).data }
    private fun planner(name: String) = runBlocking { repository.save(repository.draft(CoreKind.Project).patch(mapOf("name" to JsonPrimitive(name))), true).id }
    /**
     * Each subtask comes from its own draft, tied to the task's uuid, with sort_order 0, 1, 2 in
     * argument order. The task and its subtasks are saved together as new.
     */
    private fun newTask(listId: String, name: String, vararg subtasks: String): String {
        val task = json.decodeFromJsonElement<TaskData>(draft(CoreKind.Task)).copy(task_list_id = listId, name = name)
        val subs = subtasks.mapIndexed { i, title ->
            json.decodeFromJsonElement<TaskSubtaskData>(draft(CoreKind.TaskSubtask)).copy(task_id = task.uuid, title = title, sort_order = i.toLong())
        }
        runBlocking { repository.saveTask(task, subs, true) }
        return task.uuid
    }
    /**
     * The ids become a set, so duplicates collapse and their order is not kept.
     */
    private fun mutate(ids: List<String>, vararg action: Pair<String, Any?>) = runBlocking<Unit> {
        repository.mutateTasks(ids.toSet(), JsonObject(action.associate { (k, v) -> k to primitive(v) }))
    }
    /**
     * Strings, numbers and booleans keep their JSON type; null and any other value become
     * JsonNull.
     */
    private fun primitive(v: Any?) = when (v) {
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonNull
    }

    @Test
    fun plannerListTasksCompletionAndBatchActions() = runBlocking<Unit> {
        val plannerId = planner("工作")
        // A new planner comes with exactly one list, its inbox.
        val inbox = rows(CoreKind.TaskList).single { it.text("project_id") == plannerId }
        assertTrue(inbox.flag("is_inbox"))
        // A null first argument creates a new list and returns its id.
        val listId = repository.saveListName(null, plannerId, "阅读", 0x72A5F3L)
        val list = json.decodeFromJsonElement<TaskListData>(row(CoreKind.TaskList, listId).data)
        assertEquals(listOf("阅读", 0x72A5F3L, false), listOf(list.name, list.color, list.is_inbox))

        val a = newTask(listId, "读书", "第一章", "第二章")
        val b = newTask(listId, "写笔记")
        val c = newTask(listId, "还书")
        // Tasks created one after another get consecutive sort_order values.
        assertEquals(listOf(0L, 1L, 2L), listOf(a, b, c).map { task(it).sort_order - task(a).sort_order })
        // saving again replaces the subtasks
        val kept = json.decodeFromJsonElement<TaskSubtaskData>(rows(CoreKind.TaskSubtask).single { it.text("title") == "第二章" }.data)
        // Saving with only the kept subtask removes the other one.
        repository.saveTask(task(a).copy(name = "读完书"), listOf(kept.copy(sort_order = 0)), false)
        assertEquals(listOf("第二章"), rows(CoreKind.TaskSubtask).map { it.text("title") })
        assertEquals("读完书", task(a).name)

        // complete and reopen: one revision each, the receipt is the stored row
        for (finished in listOf(true, false)) {
            val before = revision()
            val result = repository.setTaskCompletion(a, finished)
            // Each change that does something moves the revision by exactly one and reports both
            // revisions.
            assertEquals(listOf(before, before + 1u), listOf(result.previous_revision, result.revision))
            assertEquals(row(CoreKind.Task, a), result.task)
            assertEquals(finished, task(a).finished_at != null)
        }
        val again = repository.setTaskCompletion(a, false)
        // Reopening a task that is already open writes nothing, so the revision does not move.
        assertEquals(again.previous_revision, again.revision)

        // batch: move, priority, schedule, schedule_today, delete
        mutate(listOf(a, b), "type" to "move", "list_id" to inbox.id)
        assertEquals(listOf(inbox.id, inbox.id, listId), listOf(a, b, c).map { task(it).task_list_id })
        mutate(listOf(a, c), "type" to "priority", "important" to true, "urgent" to false)
        assertEquals(listOf(true, false, true), listOf(a, b, c).map { task(it).is_important })
        val start = today.minusDays(3).at()
        mutate(listOf(b, c), "type" to "schedule", "start" to start, "end" to today.minusDays(1).at())
        assertEquals(start, task(c).planned_at)
        // b was planned from three days ago to yesterday, a two-day gap. Moved to today, it ends
        // two days ahead: the gap is kept.
        mutate(listOf(b), "type" to "schedule_today", "start" to today.at(), "time_zone" to zone.id)
        assertEquals(listOf(today.at(), today.plusDays(2).at()), listOf(task(b).planned_at, task(b).planned_end_at))
        repository.schedule(b, null)
        assertEquals(listOf(null, null), listOf(task(b).planned_at, task(b).planned_end_at))
        // a's remaining subtask goes with it, which leaves no subtasks.
        mutate(listOf(a, b), "type" to "delete")
        assertEquals(listOf(c), rows(CoreKind.Task).map { it.id })
        assertEquals(emptyList<LocalEntity>(), rows(CoreKind.TaskSubtask))
    }

    @Test
    fun manualOrderAndStaleDrop() = runBlocking<Unit> {
        val listId = repository.saveListName(null, rows(CoreKind.Project).first().id, "家务", null)
        val (a, b, c) = listOf("扫地", "洗碗", "浇花").map { newTask(listId, it) }
        // Reorder is sent with an empty id set: moved_id is placed before or after anchor_id, and
        // only if the list's revision still equals expected_revision.
        fun drop(revision: ULong, moved: String, anchor: String, after: Boolean) = mutate(emptyList(), "type" to "reorder_task",
            "list_id" to listId, "expected_revision" to revision.toLong(), "moved_id" to moved, "anchor_id" to anchor,
            "after" to after, "today" to today.toString(), "time_zone" to zone.id)
        val order = { rows(CoreKind.Task).filter { it.text("task_list_id") == listId }.sortedBy { it.number("sort_order") }.map { it.id } }

        // While the list sorts automatically, a drop is refused with the core's message.
        val automatic = assertThrows(CoreFailure::class.java) { drop(revision(), c, a, false) }
        assertTrue(automatic.message!!.contains("列表已退出手动排序"))
        // manual mode, seeded with the order shown: c, b, a
        mutate(listOf(c, b, a), "type" to "list_sorting", "list_id" to listId, "expected_revision" to revision().toLong(), "mode" to "manual", "seed_order" to true)
        assertEquals(listOf(c, b, a), order())
        val seen = revision()
        // Moving c after a turns c, b, a into b, a, c.
        drop(seen, c, a, true)
        assertEquals(listOf(b, a, c), order())
        // seen is out of date after the previous drop, so the order is left untouched.
        val stale = assertThrows(StaleTaskOrderException::class.java) { drop(seen, a, b, false) }
        assertTrue(stale.message!!.contains("任务已变化，请重试"))
        assertEquals(listOf(b, a, c), order())

        // dropped next to a task of another day, the task takes that day
        repository.schedule(b, today.plusDays(1))
        drop(revision(), a, b, false)
        assertEquals(listOf(a, b, c), order())
        // a was dropped before b, which is planned for tomorrow, so a takes tomorrow too.
        assertEquals(today.plusDays(1).at(), task(a).planned_at)
    }

    @Test
    fun plansCreatedRescheduledAndDeletedWithTheirTasks() = runBlocking<Unit> {
        // A fresh repository holds exactly one project.
        val plannerId = rows(CoreKind.Project).single().id
        fun plan(id: String) = json.decodeFromJsonElement<PeriodPlanData>(row(CoreKind.PeriodPlan, id).data)
        fun listName(plan: PeriodPlanData) = row(CoreKind.TaskList, plan.task_list_id!!).text("name")
        // createPlan also creates a list named after the plan.
        val plan = plan(repository.createPlan(plannerId, "考试复习", today, today.plusDays(2)))
        val listId = plan.task_list_id!!
        // The row as shown. It is passed back later, so a reschedule can be refused once the plan
        // has changed.
        val shown = row(CoreKind.PeriodPlan, plan.uuid)
        assertEquals("考试复习", listName(plan))
        // A plan over today to today+2 stores its end as the start of today+3: the end is kept as
        // the day after the last day.
        assertEquals(today.plusDays(3).at(), plan.end_at)
        val calendar = (1..2).map { plan(repository.createCalendarPlan(plannerId, "新计划", 0xF15151L, today, today.plusDays(1))) }
        val names = calendar.map { row(CoreKind.TaskList, it.task_list_id!!) }
        // Both plans were asked for the same name, so the second list gets the suffix " 2".
        assertEquals(listOf("新计划", "新计划 2"), names.map { it.text("name") })
        // Snapshot numbers come back as Double.
        assertEquals(0xF15151.toDouble(), names[0].number("color"))
        // An end before the start is refused.
        assertThrows(CoreFailure::class.java) { runBlocking { repository.createPlan(plannerId, "空", today, today.minusDays(1)) } }

        repository.schedulePlan(listId, plan.uuid, today.plusDays(7), today.plusDays(8), shown)
        repository.savePlan(plan(plan.uuid), "期末复习")
        val moved = row(CoreKind.PeriodPlan, plan.uuid)
        // Moved to days +7 to +8, the plan's end is stored as +9, one day past the last day.
        assertEquals(listOf(today.plusDays(7).at(), today.plusDays(9).at()), listOf(moved.number("start_at"), moved.number("end_at")))
        assertEquals("期末复习", listName(plan))
        // a plan that changed since it was shown is not rescheduled
        assertThrows(IllegalStateException::class.java) { runBlocking { repository.schedulePlan(listId, plan.uuid, today, today, shown) } }
        // a list without a plan gets one (the repository always names the plan, so the core is called directly)
        val added = json.decodeFromString<PeriodPlanData>(repository.access { it.schedulePlan(names[1].id, null, today.at(), today.plusDays(2).at()) })
        assertEquals(listOf(plannerId, names[1].id), listOf(added.project_id, added.task_list_id))

        newTask(listId, "背单词", "第一单元")
        repository.deletePlanAndTasks(plan.uuid)
        assertNull(rows(CoreKind.TaskList).firstOrNull { it.id == listId })
        // The deleted plan's list, task and subtask are gone. The two calendar plans and the added
        // plan remain.
        assertEquals(listOf(0, 0, 3), listOf(CoreKind.Task, CoreKind.TaskSubtask, CoreKind.PeriodPlan).map { rows(it).size })
    }

    @Test
    fun taskListGroupsInDisplayOrder() {
        // Each task is a JSON object. planned_at is the start of its day in Shanghai, in epoch
        // seconds, or null when unscheduled.
        fun item(id: String, start: LocalDate?, finished: Boolean = false, important: Boolean = false, created: Double = 1.0, list: String = "l1") = buildJsonObject {
            put("id", id); put("list_id", list); put("planned_at", start?.atStartOfDay(shanghai)?.toEpochSecond())
            put("finished_at", if (finished) 1.7E9 else null); put("created_at", created); put("finished", finished)
            put("important", important); put("urgent", false); put("sort_order", 0)
        }
        val tasks = buildJsonArray {
            add(item("late", today.minusDays(2)))
            add(item("now-old", today, created = 1.0))
            add(item("now-new", today, created = 2.0))
            add(item("now-key", today, important = true))
            add(item("next", today.plusDays(1)))
            add(item("open", null))
            add(item("done", today, finished = true))
            add(item("other", null, list = "l2"))
        }.toString()
        // The only list is l1, the inbox of planner p. Each group is reduced to its date, or to
        // its kind when it has no date, paired with its task ids.
        fun groups(scope: String, filter: String = "all") = json.parseToJsonElement(taskListGroups(tasks, """[{"id":"l1","planner_id":"p","inbox":true}]""",
            """{"scope":$scope,"filter":"$filter","mode":"automatic","oldest_first":false,"completed_by_date":false,"today":"$today","time_zone":"Asia/Shanghai"}""",
        )).jsonArray.map { g -> g.jsonObject.let { (it["date"] ?: it.getValue("kind")).jsonPrimitive.content to it.getValue("task_ids").jsonArray.map { id -> id.jsonPrimitive.content } } }

        // l2's task is left out of l1's scope. The important task leads today's group. With
        // oldest_first false, created 2.0 comes before 1.0.
        assertEquals(listOf(
            "overdue" to listOf("late"),
            today.toString() to listOf("now-key", "now-new", "now-old"),
            today.plusDays(1).toString() to listOf("next"),
            "unscheduled" to listOf("open"),
            "completed" to listOf("done"),
        ), groups("""{"type":"list","id":"l1"}"""))
        // l2 is not among the listed lists, so only l1's unscheduled task shows.
        assertEquals(listOf("open"), groups("""{"type":"inbox","planner_ids":["p"]}""")[3].second)
        assertEquals(listOf("open", "other"), groups("""{"type":"all"}""")[3].second)
        // The completed filter keeps only the completed group.
        assertEquals(listOf("completed" to listOf("done")), groups("""{"type":"all"}""", "completed"))
    }

    @Test
    fun calendarWeekPutsOverlappingBarsInLanesAndCountsOverflow() {
        // Multiplying by 64 keeps every derived length a whole number.
        val dp = 64
        // room for two lanes of 22dp bars (2dp apart) under the 26dp header
        val metrics = LayoutMetrics(350 * dp, 26 * dp, 76 * dp, 22 * dp, 96, 2 * dp, 3 * dp, 0, 4 * dp, 2)
        // Days run 0 to 6, and end is the first day not covered: span(0, 3) covers days 0 to 2.
        fun span(start: Int, end: Int) = buildJsonObject { put("start", start.toDouble()); put("end", end.toDouble()); put("continues_before", false); put("continues_after", false) }
        val request = buildJsonObject {
            put("items", buildJsonArray {
                add(buildJsonObject { put("id", "p1"); put("kind", "plan"); put("span", span(0, 3)); put("state", "regular") })
                add(buildJsonObject { put("id", "p2"); put("kind", "plan"); put("span", span(2, 5)); put("state", "selected") })
                add(buildJsonObject { put("id", "t1"); put("kind", "task"); put("span", span(4, 7)) })
                add(buildJsonObject { put("id", "t2"); put("kind", "task"); put("span", span(1, 3)) })
            })
            put("metrics", json.encodeToJsonElement(LayoutMetrics.serializer(), metrics))
        }
        val out = Json { ignoreUnknownKeys = true }.decodeFromString<LayoutOutput>(calendarLayoutWeek(request.toString()))
        val rects = out.items.associate { it.id to it.rect }
        // t2 gets no rectangle; it shows up only in the overflow counts.
        assertEquals(listOf("p1", "p2", "t1"), out.items.map { it.id })
        assertEquals(LayoutKind.Task, out.items[2].kind)
        // p1 takes the first lane, just below the 26dp header. p2 overlaps p1 on day 2, so it
        // drops a lane: 26 + 22 + 2 = 50dp. t1 (days 4 to 6) overlaps neither p1 nor t2's days and
        // goes back to the first lane.
        assertEquals(listOf(26 * dp, 50 * dp, 26 * dp), listOf("p1", "p2", "t1").map { rects.getValue(it).top })
        // The week is 350dp over seven days, 50dp each. p1's three days end at 150dp, and both
        // edges are inset by 96.
        assertEquals(listOf(96, 150 * dp - 96, 22 * dp), rects.getValue("p1").let { listOf(it.left, it.width + it.left, it.height) })
        // t2 (days 1-2) finds both lanes taken
        assertEquals(listOf(0, 1, 1, 0, 0, 0, 0), out.overflowByDay.map { it.tasks })
        assertTrue(out.overflowByDay.all { it.plans == 0 })
    }
}
