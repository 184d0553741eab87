package uniffi.iplan_core_ffi

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.DatabaseSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.PeriodPlanData
import com.calbevex.iplan.data.TaskCompletionResult
import com.calbevex.iplan.data.TaskData
import com.calbevex.iplan.data.TaskListData
import com.calbevex.iplan.data.TaskSubtaskData
import com.calbevex.iplan.feature.calendar.LayoutKind
import com.calbevex.iplan.feature.calendar.LayoutMetrics
import com.calbevex.iplan.feature.calendar.LayoutOutput
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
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
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId

/**
 * Tasks, plans, lists and the two pure engines of the native core, called as CoreRepository calls
 * them (same arguments and strict decoding; CoreRepository itself does not compile yet, so the
 * CoreService is called directly).
 */
@RunWith(AndroidJUnit4::class)
class CoreTasksTest {
    private val root = Files.createTempDirectory("tasks").toFile()
    private val json = Json { encodeDefaults = true }
    private val cloud = CloudService.open(root.path, false, "我的计划本", object : SecureCredentials {
        override fun load(environment: String): String? = null
        override fun save(environment: String, value: String) = Unit
    })
    private val core = cloud.activeCore()
    private val shanghai = ZoneId.of("Asia/Shanghai")
    private val today = LocalDate.now(shanghai)

    @After
    fun close() {
        core.close()
        cloud.close()
        root.deleteRecursively()
    }

    private fun LocalDate.at() = atStartOfDay(shanghai).toEpochSecond().toDouble()
    private fun rows(kind: String) = json.decodeFromString<DatabaseSnapshot>(core.dataSnapshot()).entities.filter { it.kind == kind }
    private fun task(id: String) = json.decodeFromJsonElement(TaskData.serializer(), rows("task").single { it.id == id }.data)
    private fun draft(kind: String) = json.decodeFromString<LocalEntity>(core.newEntity(kind)).data
    private fun planner(name: String): String {
        val data = JsonObject(draft("project") + ("name" to JsonPrimitive(name)))
        return json.decodeFromString<LocalEntity>(core.create(json.encodeToString(LocalEntity("project", data)))).id
    }
    private fun newTask(listId: String, name: String, vararg subtasks: String): String {
        val task = json.decodeFromJsonElement(TaskData.serializer(), draft("task")).copy(task_list_id = listId, name = name)
        val subs = subtasks.mapIndexed { i, title ->
            json.decodeFromJsonElement(TaskSubtaskData.serializer(), draft("subtask")).copy(task_id = task.uuid, title = title, sort_order = i.toLong())
        }
        core.saveTask(json.encodeToString(task), json.encodeToString(subs), true)
        return task.uuid
    }
    private fun mutate(ids: List<String>, vararg action: Pair<String, Any?>) =
        core.mutateTasks(json.encodeToString(ids), JsonObject(action.associate { (k, v) -> k to primitive(v) }).toString())
    private fun primitive(v: Any?) = when (v) {
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> kotlinx.serialization.json.JsonNull
    }

    @Test
    fun plannerListTasksCompletionAndBatchActions() {
        val plannerId = planner("工作")
        val inbox = rows("task_list").single { it.text("project_id") == plannerId }
        assertTrue(inbox.flag("is_inbox"))
        val list = json.decodeFromString<TaskListData>(core.saveListName(null, plannerId, "阅读", 0x72A5F3L))
        assertEquals(listOf("阅读", 0x72A5F3L, false), listOf(list.name, list.color, list.is_inbox))

        val a = newTask(list.uuid, "读书", "第一章", "第二章")
        val b = newTask(list.uuid, "写笔记")
        val c = newTask(list.uuid, "还书")
        assertEquals(listOf(0L, 1L, 2L), listOf(a, b, c).map { task(it).sort_order - task(a).sort_order })
        // saving again replaces the subtasks
        val kept = json.decodeFromJsonElement(TaskSubtaskData.serializer(), rows("subtask").single { it.text("title") == "第二章" }.data)
        core.saveTask(json.encodeToString(task(a).copy(name = "读完书")), json.encodeToString(listOf(kept.copy(sort_order = 0))), false)
        assertEquals(listOf("第二章"), rows("subtask").map { it.text("title") })
        assertEquals("读完书", task(a).name)

        // complete and reopen: one revision each, the receipt is the stored row
        for (finished in listOf(true, false)) {
            val before = core.revision()
            val result = json.decodeFromString<TaskCompletionResult>(core.setTaskCompletion(a, finished))
            assertEquals(listOf(before, before + 1u), listOf(result.previous_revision, result.revision))
            assertEquals(rows("task").single { it.id == a }, result.task)
            assertEquals(finished, task(a).finished_at != null)
        }
        val again = json.decodeFromString<TaskCompletionResult>(core.setTaskCompletion(a, false))
        assertEquals(again.previous_revision, again.revision)

        // batch: move, priority, schedule, schedule_today, delete
        mutate(listOf(a, b), "type" to "move", "list_id" to inbox.id)
        assertEquals(listOf(inbox.id, inbox.id, list.uuid), listOf(a, b, c).map { task(it).task_list_id })
        mutate(listOf(a, c), "type" to "priority", "important" to true, "urgent" to false)
        assertEquals(listOf(true, false, true), listOf(a, b, c).map { task(it).is_important })
        val start = today.minusDays(3).at()
        mutate(listOf(b, c), "type" to "schedule", "start" to start, "end" to today.minusDays(1).at())
        assertEquals(start, task(c).planned_at)
        mutate(listOf(b), "type" to "schedule_today", "start" to today.at(), "time_zone" to "Asia/Shanghai")
        assertEquals(listOf(today.at(), today.plusDays(2).at()), listOf(task(b).planned_at, task(b).planned_end_at))
        core.scheduleTask(b, null, "Asia/Shanghai")
        assertEquals(listOf(null, null), listOf(task(b).planned_at, task(b).planned_end_at))
        mutate(listOf(a, b), "type" to "delete")
        assertEquals(listOf(c), rows("task").map { it.id })
        assertEquals(emptyList<LocalEntity>(), rows("subtask"))
    }

    @Test
    fun manualOrderAndStaleDrop() {
        val listId = json.decodeFromString<TaskListData>(core.saveListName(null, rows("project").first().id, "家务", null)).uuid
        val (a, b, c) = listOf("扫地", "洗碗", "浇花").map { newTask(listId, it) }
        fun drop(revision: ULong, moved: String, anchor: String, after: Boolean) = core.reorderTask(buildJsonObject {
            put("list_id", listId); put("expected_revision", revision.toLong()); put("moved_id", moved); put("anchor_id", anchor)
            put("after", after); put("today", today.toString()); put("time_zone", "Asia/Shanghai")
        }.toString())
        val order = { rows("task").filter { it.text("task_list_id") == listId }.sortedBy { it.number("sort_order") }.map { it.id } }

        val automatic = assertThrows(CoreFailure::class.java) { drop(core.revision(), c, a, false) }
        assertTrue(automatic.message!!.contains("列表已退出手动排序"))
        // manual mode, seeded with the order shown: c, b, a
        mutate(listOf(c, b, a), "type" to "list_sorting", "list_id" to listId, "expected_revision" to core.revision().toLong(), "mode" to "manual", "seed_order" to true)
        assertEquals(listOf(c, b, a), order())
        val seen = core.revision()
        drop(seen, c, a, true)
        assertEquals(listOf(b, a, c), order())
        val stale = assertThrows(CoreFailure::class.java) { drop(seen, a, b, false) }
        assertTrue(stale.message!!.contains("任务已变化，请重试"))
        assertEquals(listOf(b, a, c), order())

        // dropped next to a task of another day, the task takes that day
        core.scheduleTask(b, today.plusDays(1).at(), "Asia/Shanghai")
        drop(core.revision(), a, b, false)
        assertEquals(listOf(a, b, c), order())
        assertEquals(today.plusDays(1).at(), task(a).planned_at)
    }

    @Test
    fun plansCreatedRescheduledAndDeletedWithTheirTasks() {
        val plannerId = rows("project").single().id
        val start = today.at()
        val plan = json.decodeFromString<PeriodPlanData>(core.createPlan(plannerId, "考试复习", start, today.plusDays(3).at()))
        assertEquals("考试复习", rows("task_list").single { it.id == plan.task_list_id }.text("name"))
        val calendar = (1..2).map { json.decodeFromString<PeriodPlanData>(core.createCalendarPlan(plannerId, "新计划", 0xF15151L, start, today.plusDays(1).at())) }
        val names = calendar.map { p -> rows("task_list").single { it.id == p.task_list_id } }
        assertEquals(listOf("新计划", "新计划 2"), names.map { it.text("name") })
        assertEquals(0xF15151.toDouble(), names[0].number("color"))
        assertThrows(CoreFailure::class.java) { core.createPlan(plannerId, "空", start, start) }

        core.schedulePlan(plan.task_list_id!!, plan.uuid, today.plusDays(7).at(), today.plusDays(9).at())
        core.savePlan(json.encodeToString(json.decodeFromJsonElement(PeriodPlanData.serializer(), rows("plan").single { it.id == plan.uuid }.data)), "期末复习")
        val moved = rows("plan").single { it.id == plan.uuid }
        assertEquals(listOf(today.plusDays(7).at(), today.plusDays(9).at()), listOf(moved.number("start_at"), moved.number("end_at")))
        assertEquals("期末复习", rows("task_list").single { it.id == plan.task_list_id }.text("name"))
        // a list without a plan gets one
        val added = json.decodeFromString<PeriodPlanData>(core.schedulePlan(names[1].id, null, start, today.plusDays(2).at()))
        assertEquals(listOf(plannerId, names[1].id), listOf(added.project_id, added.task_list_id))

        newTask(plan.task_list_id!!, "背单词", "第一单元")
        core.deletePlanAndTasks(plan.uuid)
        assertNull(rows("task_list").firstOrNull { it.id == plan.task_list_id })
        assertEquals(listOf(0, 0, 3), listOf("task", "subtask", "plan").map { rows(it).size })
    }

    @Test
    fun taskListGroupsInDisplayOrder() {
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
        fun groups(scope: String, filter: String = "all") = json.parseToJsonElement(taskListGroups(tasks, """[{"id":"l1","planner_id":"p","inbox":true}]""",
            """{"scope":$scope,"filter":"$filter","mode":"automatic","oldest_first":false,"completed_by_date":false,"today":"$today","time_zone":"Asia/Shanghai"}""",
        )).jsonArray.map { g -> g.jsonObject.let { (it["date"] ?: it.getValue("kind")).jsonPrimitive.content to it.getValue("task_ids").jsonArray.map { id -> id.jsonPrimitive.content } } }

        assertEquals(listOf(
            "overdue" to listOf("late"),
            today.toString() to listOf("now-key", "now-new", "now-old"),
            today.plusDays(1).toString() to listOf("next"),
            "unscheduled" to listOf("open"),
            "completed" to listOf("done"),
        ), groups("""{"type":"list","id":"l1"}"""))
        assertEquals(listOf("open"), groups("""{"type":"inbox","planner_ids":["p"]}""")[3].second)
        assertEquals(listOf("open", "other"), groups("""{"type":"all"}""")[3].second)
        assertEquals(listOf("completed" to listOf("done")), groups("""{"type":"all"}""", "completed"))
    }

    @Test
    fun calendarWeekPutsOverlappingBarsInLanesAndCountsOverflow() {
        val dp = 64
        // room for two lanes of 22dp bars (2dp apart) under the 26dp header
        val metrics = LayoutMetrics(350 * dp, 26 * dp, 76 * dp, 22 * dp, 96, 2 * dp, 3 * dp, 0, 4 * dp, 2)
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
        assertEquals(listOf("p1", "p2", "t1"), out.items.map { it.id })
        assertEquals(LayoutKind.Task, out.items[2].kind)
        assertEquals(listOf(26 * dp, 50 * dp, 26 * dp), listOf("p1", "p2", "t1").map { rects.getValue(it).top })
        assertEquals(listOf(96, 150 * dp - 96, 22 * dp), rects.getValue("p1").let { listOf(it.left, it.width + it.left, it.height) })
        // t2 (days 1-2) finds both lanes taken
        assertEquals(listOf(0, 1, 1, 0, 0, 0, 0), out.overflowByDay.map { it.tasks })
        assertTrue(out.overflowByDay.all { it.plans == 0 })
    }
}
