/*
 * Wraps a native cloud service and a per-space core service behind suspend functions that exchange
 * entities as JSON. Every data call goes through access, which moves to the IO dispatcher and
 * takes the shared mutex. Under that lock it checks any SpaceRequest in the coroutine context,
 * gets the core handle from core() and runs the block. Most cloud-level calls take the same mutex
 * directly. The core handle is reopened whenever the cloud snapshot reports a different active
 * space, so a selectSpace followed by any data call works on the new space. Dates cross the
 * boundary as epoch seconds in the system zone, and the product catalogue is cached under its own
 * mutex.
 */
package com.calbevex.iplan.data

import android.os.SystemClock
import android.util.Log

import com.calbevex.iplan.feature.task.TaskPriority

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import uniffi.iplan_core_ffi.CloudService
import uniffi.iplan_core_ffi.CoreService
import uniffi.iplan_core_ffi.loadAndroidProducts

private const val TaskSortLogTag = "IPlanTaskSort"

const val FreePlannerLimit = 1

// Android 商品缓存有效期：1 小时（毫秒）。
internal const val AndroidProductCacheTtlMs = 60 * 60 * 1000L

/**
 * A date maps to its local midnight, and reading back truncates fractional seconds through toLong.
 * Both directions use the current system zone, so a value written in one zone and read in another
 * can land on a different day.
 */
internal fun LocalDate.seconds(): Double = atStartOfDay(ZoneId.systemDefault()).toEpochSecond().toDouble()
internal fun Double.localDate(): LocalDate = Instant.ofEpochSecond(toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
internal fun LocalDateTime.seconds(): Double = atZone(ZoneId.systemDefault()).toEpochSecond().toDouble()
internal fun Double.localDateTime(): LocalDateTime = Instant.ofEpochSecond(toLong()).atZone(ZoneId.systemDefault()).toLocalDateTime()

class CoreRepository(
    private val root: String,
    private val environment: String,
    private val defaultPlannerName: () -> String,
    private val credentials: AndroidSecureCredentials,
    private val imageRoot: String,
) {
    // service belongs to the space named in openedSpace, and core() resets the two together.
    // close() and stopCloud() drop service but leave openedSpace set, so the next core() call
    // simply reopens the handle.
    private var service: CoreService? = null
    private var cloudService: CloudService? = null
    private var openedSpace: String? = null
    // The product cache is guarded by androidProductMutex, not mutex, so a catalogue fetch never
    // waits on data writes.
    private var androidProductCache: AndroidProductCache? = null
    internal val mutex = Mutex()
    private val androidProductMutex = Mutex()
    // json writes default values, so entities sent to the core carry every field. cloudJson skips
    // unknown keys when reading cloud payloads.
    private val json = Json { encodeDefaults = true }
    internal val cloudJson = Json { ignoreUnknownKeys = true }

    // cloud() is @Synchronized because imagePeers and fetchAlipayOrder call it without holding
    // mutex, so only one CloudService gets opened. Images are configured before the instance is
    // cached.
    @Synchronized
    internal fun cloud(): CloudService = cloudService ?: CloudService.open(
        root,
        environment == "staging",
        defaultPlannerName(),
        credentials,
    ).also {
        it.configureImages(imageRoot, AndroidLanDeviceKey(environment))
        cloudService = it
    }

    // Each call reads the active space id from the cloud snapshot. If that id differs from
    // openedSpace, the old handle is closed before a new one is opened through activeCore. A new
    // handle is rejected and closed unless apiVersion() is exactly 5. snapshot() depends on
    // openedSpace having been set here.
    internal fun core(): CoreService {
        val active = cloudJson.decodeFromString<CloudState>(cloud().snapshot()).space.id
        if (openedSpace != active) {
            service?.close()
            service = null
            openedSpace = active
        }
        return service ?: cloud().activeCore().also {
            if (it.apiVersion() != 5u) {
                it.close()
                error("Rust 接口版本不兼容")
            }
            service = it
        }
    }

    internal suspend fun <T> access(
        timing: TaskWriteTiming? = null,
        block: (CoreService) -> T,
    ): T {
        // The nanosecond start time exists only when timing is given. runIoBlock records the
        // dispatch stage from it.
        val dispatchStartedNs = timing?.let { SystemClock.elapsedRealtimeNanos() }
        // IO 结束时刻，用于统计回到调用方协程的耗时。runIoBlock sets it, or leaves it null when
        // untimed.
        val ioFinishedNs = Ref.ObjectRef<Long?>()
        try {
            return withContext(Dispatchers.IO) { runIoBlock(timing, dispatchStartedNs, ioFinishedNs, block) }
        } finally {
            // This runs even when the block throws. It measures the time from the end of IO work
            // to resuming in the caller's context.
            timing?.record("IO 结束到主线程协程恢复", ioFinishedNs.element)
        }
    }

    // inSpace does not switch spaces. It adds a SpaceRequest, so every access inside fails under
    // the lock if the active space is no longer id.
    suspend fun <T> inSpace(id: String, operation: suspend CoreRepository.() -> T): T =
        withContext(SpaceRequest(id)) { operation(this@CoreRepository) }

    // Each entity decoded from a core reply is checked with validateShape before it is returned.
    private fun decode(text: String): LocalEntity = json.decodeFromString<LocalEntity>(text).also {
        it.validateShape(json)
    }

    suspend fun draft(kind: CoreKind): LocalEntity = access { decode(it.newEntity(kind.wire)) }

    suspend fun snapshot(logTimings: Boolean = false): CoreSnapshot = access {
        val started = SystemClock.elapsedRealtime()
        val rust = it.dataSnapshot()
        val rustFinished = SystemClock.elapsedRealtime()
        val snapshot = json.decodeFromString<DatabaseSnapshot>(rust).also { database ->
            database.entities.forEach { entity -> entity.validateShape(json) }
        }
        val semanticFinished = SystemClock.elapsedRealtime()
        // Entities are grouped by type. checkNotNull(openedSpace) holds because core() set
        // openedSpace before the block ran.
        val grouped = snapshot.entities.groupBy { it.type }
        CoreSnapshot(grouped, snapshot.revision, checkNotNull(openedSpace)).also { value ->
            // 提前建立索引后再返回。
            value.weekTasks
            // Reading these properties builds the indexes while still on the IO thread and under
            // the lock. The log splits the time into core read, decode and validation, and
            // indexing, all in milliseconds.
            value.plannerIds
            if (logTimings) {
                val finished = SystemClock.elapsedRealtime()
                Log.d(
                    LocalWriteLogTag,
                    "snapshot entities=${snapshot.entities.size} " +
                        "rust_read_ms=${rustFinished - started} " +
                        "decode_validate_ms=${semanticFinished - rustFinished} " +
                        "index_ms=${finished - semanticFinished}",
                )
            }
        }
    }

    suspend fun activeRevision(spaceId: String): ULong? = access {
        // Returns null when spaceId is not the open space, so callers can compare revisions
        // without reopening anything.
        if (openedSpace == spaceId) it.revision().toULong() else null
    }

    suspend fun save(entity: LocalEntity, isNew: Boolean): LocalEntity = access {
        // The entity is validated before encoding. isNew chooses create or update, and the stored
        // result is decoded from the core's reply.
        entity.validateShape(json)
        decode(
            if (isNew) it.create(json.encodeToString(entity))
            else it.update(json.encodeToString(entity)),
        )
    }

    internal suspend fun createHabitWithGoals(fields: Map<String, JsonElement>, goals: List<LocalEntity>) = access {
        // The new habit starts from the core's fresh draft, patched with fields. It is sent as raw
        // data together with the goals' data array in one call.
        it.createHabitWithGoals(
            decode(it.newEntity(CoreKind.Habit.wire)).patch(fields).data.toString(),
            json.encodeToString(goals.map(LocalEntity::data)),
        )
    }

    internal suspend fun patchHabitConfiguration(id: String, fields: Map<String, JsonElement>) = access {
        it.patchHabitConfiguration(id, JsonObject(fields).toString())
    }

    suspend fun reorderHabits(order: List<String>, previousOrder: List<String>) = access {
        it.reorderHabits(json.encodeToString(order), json.encodeToString(previousOrder))
    }

    suspend fun saveHabitTimer(session: RunningHabitSession) = access {
        // Both stoppedAtMillis and stopTimeZone must be set, or checkNotNull throws before
        // anything is written.
        val stopEpochMillis = checkNotNull(session.stoppedAtMillis)
        val zone = ZoneId.of(checkNotNull(session.stopTimeZone))
        val records = mutableListOf<FocusRecordData>()
        var begin = session.startedAtMillis
        // The session is split at local midnights in the stop zone. For example, 23:30 to 00:45
        // yields two records: 1800 s under session.recordId, and 2700 s under a name-based UUID. A
        // session whose start is not before its stop saves an empty list.
        while (begin < stopEpochMillis) {
            val day = Instant.ofEpochMilli(begin).atZone(zone).toLocalDate()
            // 午夜归属只能使用精确开始时刻当天的结束时间，不足一天时回到真实停止边界。
            val nextBound = day.plusDays(1)
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
            val end = minOf(nextBound, stopEpochMillis)
            // 后续分段使用由会话记录 ID 和分段开始时刻确定的 ID。
            val id = if (records.isEmpty()) {
                session.recordId
            } else {
                UUID.nameUUIDFromBytes("${session.recordId}:$begin".encodeToByteArray()).toString()
            }
            records += FocusRecordData(
                id,
                session.habitId,
                null,
                begin / 1000.0,
                (end - begin) / 1000.0,
                true,
            )
            begin = end
        }
        it.saveHabitTimer(json.encodeToString(records))
    }

    suspend fun saveFocusBackfill(
        habitId: String,
        startAt: Long,
        endAt: Long,
        original: LocalEntity?,
        confirmedOverlaps: List<LocalEntity>,
    ): String = access {
        // A missing original becomes JSON null. The overlaps are sent as their raw data objects,
        // and the core's reply string is returned unchanged.
        it.saveFocusBackfill(
            buildJsonObject {
                put("habit_id", habitId)
                put("start_at", startAt)
                put("end_at", endAt)
                put("original", original?.data ?: JsonNull)
                put("confirmed_overlaps", JsonArray(confirmedOverlaps.map(LocalEntity::data)))
            }.toString(),
        )
    }

    suspend fun savePlannerName(id: String?, name: String?, hasPro: Boolean): Boolean = access {
        // Without pro, a new planner is refused (false) as soon as a list with limit 1 returns any
        // project.
        if (id == null && !hasPro) {
            val current = json.decodeFromString<JsonArray>(
                it.list(CoreKind.Project.wire, """{"limit":1}"""),
            )
            if (current.isNotEmpty()) return@access false
        }
        val entity = if (id == null) decode(it.newEntity(CoreKind.Project.wire)) else {
            // get returns the text "null" for a missing id, which the check turns into an error. A
            // null name is stored as JSON null.
            decode(it.get(CoreKind.Project.wire, id).also { item -> check(item != "null") { "计划本已删除，请返回后重新选择。" } })
        }
        entity.patch(mapOf("name" to JsonPrimitive(name))).let { updated ->
            val data = json.encodeToString(updated)
            if (id == null) it.create(data) else it.update(data)
        }
        true
    }

    suspend fun saveAnniversaryFields(kind: CoreKind, id: String?, fields: Map<String, JsonElement>): Unit = access {
        require(kind == CoreKind.Anniversary || kind == CoreKind.AnniversaryCategory)
        val entity = if (id == null) decode(it.newEntity(kind.wire)) else
            decode(it.get(kind.wire, id).also { item -> check(item != "null") { "这条记录已被删除。" } })
        // A new category gets a sort_order one above the current maximum. For example, existing 0
        // and 3 give 4, and no numeric values give 0. Finding the maximum reads the whole data
        // snapshot.
        val patchedFields = if (id == null && kind == CoreKind.AnniversaryCategory) {
            val highestSortOrder = json.decodeFromString<DatabaseSnapshot>(it.dataSnapshot())
                .entities
                .asSequence()
                .filter { item -> item.type == kind }
                .mapNotNull { item -> item.data["sort_order"]?.jsonPrimitive?.longOrNull }
                .maxOrNull()
                ?: -1L
            fields + ("sort_order" to JsonPrimitive(highestSortOrder + 1L))
        } else {
            fields
        }
        entity.patch(patchedFields).let { updated ->
            val data = json.encodeToString(updated)
            if (id == null) it.create(data) else it.update(data)
        }
    }

    suspend fun updatePriorityName(projectId: String, priority: TaskPriority, name: String): LocalEntity = access {
        val project = json.decodeFromString<DatabaseSnapshot>(it.dataSnapshot())
            .entities
            .firstOrNull { entity -> entity.type == CoreKind.Project && entity.id == projectId }
            ?: error("计划本已删除，请返回后重新选择。")
        // The project is found by scanning the full snapshot. The name is trimmed, and a blank
        // name stores null under the priority's own custom-name field.
        project.patch(mapOf(priority.customNameField to JsonPrimitive(name.trim().ifEmpty { null }))).let { updated ->
            decode(it.update(json.encodeToString(updated)))
        }
    }

    // 记录任务完成写入各阶段的耗时。
    internal suspend fun setTaskCompletion(id: String, finished: Boolean): TaskCompletionResult {
        // Each stage records in a finally block, so a failing FFI call, decode or check still logs
        // its time. The receipt must be the same task id as the request. The outer finally logs
        // after access has recorded its resume stage.
        val timing = TaskWriteTiming()
        try {
            return access(timing) {
                val rustStartedNs = SystemClock.elapsedRealtimeNanos()
                val payload = try {
                    it.setTaskCompletion(id, finished)
                } finally {
                    timing.record("调用 Rust FFI", rustStartedNs)
                }
                val decodeStartedNs = SystemClock.elapsedRealtimeNanos()
                val result = try {
                    json.decodeFromString<TaskCompletionResult>(payload)
                } finally {
                    timing.record("解码任务回执 JSON", decodeStartedNs)
                }
                val validateStartedNs = SystemClock.elapsedRealtimeNanos()
                try {
                    check(result.task.type == CoreKind.Task && result.task.id == id) {
                        "任务完成回执与请求不一致"
                    }
                    result.task.validateShape(json)
                } finally {
                    timing.record("校验任务回执", validateStartedNs)
                }
                result
            }
        } finally {
            timing.log()
        }
    }

    suspend fun delete(kind: CoreKind, id: String) = access { it.delete(kind.wire, id) }

    suspend fun createPlan(projectId: String, name: String, start: LocalDate, endInclusive: LocalDate): String = access {
        // The inclusive end is sent as the next day's midnight. For example, 1 to 7 January sends
        // midnight of 1 and of 8 January.
        json.decodeFromString<PeriodPlanData>(
            it.createPlan(projectId, name, start.seconds(), endInclusive.plusDays(1L).seconds()),
        ).uuid
    }

    // 通过一次 Rust 调用创建日历计划。
    suspend fun createCalendarPlan(
        projectId: String,
        baseName: String,
        color: Long,
        start: LocalDate,
        endExclusive: LocalDate,
    ): String = access {
        // Unlike createPlan, endExclusive is converted as given, with no extra day added.
        json.decodeFromString<PeriodPlanData>(
            it.createCalendarPlan(projectId, baseName, color, start.seconds(), endExclusive.seconds()),
        ).uuid
    }

    suspend fun saveListName(listId: String?, projectId: String, name: String, color: Long?): String = access {
        json.decodeFromString<TaskListData>(it.saveListName(listId, projectId, name, color)).uuid
    }

    internal suspend fun archivePlanList(listId: String): Unit = access {
        val current = it.get(CoreKind.TaskList.wire, listId)
        check(current != "null") { "计划已删除。" }
        // The list is re-read, so a deleted list fails the check. Archiving is a full update with
        // is_archived set to true.
        decode(current).patch(mapOf("is_archived" to JsonPrimitive(true))).let { updated ->
            it.update(json.encodeToString(updated))
        }
    }

    suspend fun schedulePlan(
        listId: String,
        planId: String?,
        start: LocalDate,
        endInclusive: LocalDate,
        expectedPlan: LocalEntity? = null,
    ) = access {
        // When expectedPlan is given, the stored plan must still match planId, the list, the
        // project, start_at and end_at. Otherwise the call throws before schedulePlan runs.
        if (expectedPlan != null) {
            val current = it.get(CoreKind.PeriodPlan.wire, expectedPlan.id)
            check(current != "null") { "计划已删除。" }
            val decoded = decode(current)
            check(
                decoded.id == planId &&
                    decoded.text("task_list_id") == listId &&
                    decoded.text("project_id") == expectedPlan.text("project_id") &&
                    decoded.number("start_at") == expectedPlan.number("start_at") &&
                    decoded.number("end_at") == expectedPlan.number("end_at"),
            ) { "计划日期已更新，请重新调整。" }
        }
        it.schedulePlan(
            listId,
            planId,
            start.seconds(),
            endInclusive.plusDays(1L).seconds(),
        )
    }

    suspend fun savePlan(plan: PeriodPlanData, name: String) = access {
        it.savePlan(json.encodeToString(plan), name)
    }

    suspend fun deletePlanAndTasks(id: String) = access { it.deletePlanAndTasks(id) }

    // 提交排序或批量任务操作；排序类操作会记录提交与拒绝的诊断日志。
    suspend fun mutateTasks(ids: Set<String>, action: JsonObject) = access {
        val type = action["type"]?.jsonPrimitive?.contentOrNull
        // Diagnostics are built only for the two ordering types. Revision reads sit in
        // runCatching, so a failed read leaves null instead of aborting the write.
        val diagnostics = if (type == "reorder_task" || type == "list_sorting") {
            val expectedRevision = action["expected_revision"]?.jsonPrimitive?.contentOrNull
            val beforeRevision = runCatching { it.revision().toULong() }.getOrNull()
            "type=$type expectedRevision=$expectedRevision beforeRevision=$beforeRevision taskCount=${ids.size}"
        } else {
            null
        }
        if (diagnostics != null) Log.d(TaskSortLogTag, "submit $diagnostics")
        try {
            if (type == "reorder_task") {
                // reorder_task goes to its own entry point with the type key removed. Every other
                // action is sent whole, along with the ids.
                it.reorderTask(JsonObject(action - "type").toString())
            } else {
                it.mutateTasks(json.encodeToString(ids.toList()), action.toString())
            }
        } catch (error: Exception) {
            if (diagnostics != null) {
                val afterRevision = runCatching { it.revision().toULong() }.getOrNull()
                val reason = when {
                    error.message?.contains("任务已变化，请重试") == true -> "tasks_changed"
                    error.message?.contains("列表已退出手动排序") == true -> "manual_mode_exited"
                    else -> error.javaClass.simpleName
                }
                Log.w(TaskSortLogTag, "rejected $diagnostics afterRevision=$afterRevision reason=$reason")
                // Only a message containing the tasks-changed text becomes
                // StaleTaskOrderException. Every other error is rethrown unchanged.
                if (reason == "tasks_changed") throw StaleTaskOrderException(error)
            }
            throw error
        }
    }

    suspend fun schedule(id: String, date: LocalDate?) = access {
        // A null date sends null seconds. The system zone id always goes along with the call.
        it.scheduleTask(id, date?.seconds(), ZoneId.systemDefault().id)
    }

    suspend fun saveTask(task: TaskData, subtasks: List<TaskSubtaskData>, isNew: Boolean) = access {
        it.saveTask(json.encodeToString(task), json.encodeToString(subtasks), isNew)
    }

    internal suspend fun saveNote(
        note: ProjectNoteData,
        isNew: Boolean,
        revision: NoteDocumentRevision,
        content: String,
        plainText: String,
    ): NoteSaveData = access {
        // Today's local date is passed in ISO form, yyyy-MM-dd.
        json.decodeFromString(
            it.saveNoteEditorDocument(
                json.encodeToString(note),
                isNew,
                json.encodeToString(revision),
                content,
                plainText,
                LocalDate.now().toString(),
            ),
        )
    }

    internal suspend fun createTitledNote(note: ProjectNoteData) {
        // The note goes through save as a new entity, so it gets the same shape validation. The
        // returned entity is discarded.
        save(LocalEntity(CoreKind.ProjectNote.wire, json.encodeToJsonElement(note).jsonObject), true)
    }

    internal suspend fun createNoteCategory(name: String, noteId: String?): NoteCategoryData = access {
        json.decodeFromString(it.createNoteCategory(name, noteId))
    }

    internal suspend fun editNoteMetadata(noteId: String, field: String, value: JsonElement) = access {
        it.editNoteMetadata(
            noteId,
            buildJsonObject {
                put("field", field)
                put("value", value)
            }.toString(),
        )
    }

    suspend fun importNoteImage(file: File, mediaType: String, deviceName: String) = access {
        it.importNoteImage(file.absolutePath, mediaType, deviceName)
    }

    suspend fun noteImagePath(space: String, reference: String): String? = inSpace(space) {
        // The lookup fails if space is not the active space when the lock is taken.
        access { core -> core.noteImagePath(reference) }
    }

    // No mutex is taken here; cloud() is synchronized on its own. The port is converted with
    // toUShort.
    suspend fun imagePeers(port: Int, peers: List<String>) = withContext(Dispatchers.IO) {
        cloud().setImagePeers(port.toUShort(), peers)
    }

    suspend fun goalStatus(id: String, firstWeekday: Int): JsonObject = access {
        json.parseToJsonElement(
            it.goalStatus(id, goalContext(firstWeekday)),
        ).jsonObject
    }

    internal suspend fun draftHabitGoalStatus(goal: LocalEntity, firstWeekday: Int): JsonObject = access {
        json.parseToJsonElement(
            it.draftHabitGoalStatus(goal.data.toString(), goalContext(firstWeekday)),
        ).jsonObject
    }

    // now is epoch seconds, and week_start_day is passed through as given.
    private fun goalContext(firstWeekday: Int): String = buildJsonObject {
        put("now", Instant.now().epochSecond.toDouble())
        put("time_zone", ZoneId.systemDefault().id)
        put("week_start_day", firstWeekday)
    }.toString()

    suspend fun close() = withContext(Dispatchers.IO) {
        // Only the core handle is closed, and the cloud service stays open. The next data call
        // reopens the handle through core().
        mutex.withLock {
            service?.close()
            service = null
        }
    }

    suspend fun cloudSnapshot(): CloudState = withContext(Dispatchers.IO) {
        cloudJson.decodeFromString(mutex.withLock { cloud().snapshot() })
    }

    suspend fun sendCode(email: String) = withContext(Dispatchers.IO) { mutex.withLock { cloud().sendCode(email) } }

    suspend fun login(code: String) = withContext(Dispatchers.IO) { mutex.withLock { cloud().login(code) } }

    suspend fun completeLogin(merge: Boolean, keepConflicts: Boolean) = withContext(Dispatchers.IO) {
        mutex.withLock { cloud().completeLogin(merge, keepConflicts) }
    }

    suspend fun logout() = withContext(Dispatchers.IO) { mutex.withLock { cloud().logout() } }

    suspend fun refreshMembership() = withContext(Dispatchers.IO) { mutex.withLock { cloud().refreshMembership() } }

    // 商品目录在有效期内复用缓存。
    internal suspend fun androidProducts(forceRefresh: Boolean = false): List<AndroidProduct> =
        androidProductMutex.withLock {
            val cache = androidProductCache
            // 强制刷新时丢弃旧缓存。
            if (forceRefresh && cache != null) androidProductCache = null
            // elapsedRealtime counts time since boot, so wall-clock changes do not shorten or
            // extend the one-hour validity.
            if (!forceRefresh && cache != null && SystemClock.elapsedRealtime() < cache.validUntilMs) {
                return@withLock cache.products
            }
            // The cache is replaced only after the fetch and decode succeed. A failure after a
            // forced refresh leaves no cache.
            val products = withContext(Dispatchers.IO) {
                val element = cloudJson.parseToJsonElement(loadAndroidProducts(environment == "staging"))
                logAndroidPaywallJson("后台商品目录 JSON [GET /v1/membership/android/products]", element)
                cloudJson.decodeFromJsonElement<List<AndroidProduct>>(element)
            }
            androidProductCache = AndroidProductCache(
                validUntilMs = SystemClock.elapsedRealtime() + AndroidProductCacheTtlMs,
                products = products,
            )
            products
        }

    internal suspend fun alipayOrder(
        userId: String,
        product: AndroidProduct? = null,
        orderId: String? = null,
    ): AlipayOrder? = withContext(Dispatchers.IO) { fetchAlipayOrder(product, userId, orderId) }

    suspend fun redeemMembership(code: String) = withContext(Dispatchers.IO) {
        mutex.withLock { cloud().redeemMembership(code) }
    }

    internal suspend fun submitFeedback(submission: FeedbackSubmission, expectedUserId: String?) =
        withContext(Dispatchers.IO) {
            mutex.withLock { cloud().submitFeedback(cloudJson.encodeToString(submission), expectedUserId) }
        }

    suspend fun requestSync() = withContext(Dispatchers.IO) { mutex.withLock { cloud().requestSync() } }

    suspend fun foreground(value: Boolean) = withContext(Dispatchers.IO) { mutex.withLock { cloud().setForeground(value) } }

    suspend fun networkAvailable() = withContext(Dispatchers.IO) { mutex.withLock { cloud().networkAvailable() } }

    suspend fun selectSpace(id: String) = withContext(Dispatchers.IO) { mutex.withLock { cloud().selectSpace(id) } }

    suspend fun resolveConflict(row: CloudConflict, keepLocal: Boolean) = access {
        it.resolveSyncConflict(
            row.entity_type,
            row.entity_id,
            row.local_version,
            checkNotNull(row.conflict) { "冲突已变化" }.serverRevision,
            keepLocal,
        )
        // Sync is requested while still inside access, so both steps happen under the same lock.
        cloud().requestSync()
    }

    suspend fun stopCloud() = withContext(Dispatchers.IO) {
        // The core is closed before the cloud service is stopped and closed. Clearing both makes
        // the next cloud() call open a new service.
        mutex.withLock {
            service?.close()
            service = null
            cloudService?.stop()
            cloudService?.close()
            cloudService = null
        }
    }

}
