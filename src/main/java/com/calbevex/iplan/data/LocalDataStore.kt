/*
 * Holds the planner's local data for the UI. The latest snapshot from CoreRepository is kept in a
 * StateFlow, and cloud status, loading, busy flags, errors, planner selection and the running
 * habit session are kept as Compose state. Every write goes through writeLocal. It checks
 * canWrite, sets busy, runs the operation in the space that was current when the write was
 * requested, then publishes a new snapshot. A one-second loop started in init polls the cloud
 * state. When the space id changes, that loop clears the per-space state and queues a refresh, and
 * it also refreshes when the synced revision differs from the shown one. Planner selection and the
 * habit session are stored in shared preferences under keys that end in the space id, and
 * publishSnapshot reloads them whenever the published space changes.
 */
package com.calbevex.iplan.data

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calbevex.iplan.R
import com.calbevex.iplan.feature.task.TaskItem
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class LocalDataStore(application: Application) : AndroidViewModel(application) {
    val repository = CoreRepository(
        root = application.filesDir.absolutePath,
        environment = "production",
        defaultPlannerName = { application.getString(R.string.default_planner_name) },
        credentials = AndroidSecureCredentials(application),
        imageRoot = application.noBackupFilesDir.resolve("image-resources").absolutePath,
    )

    /**
     * The service lookup can return null, in which case cloudOnline stays false; it only checks
     * that some network is active.
     */
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)
    var cloudOnline by mutableStateOf(connectivity?.activeNetwork != null)
        private set
    var cloudState by mutableStateOf(CloudState())
        private set
    /**
     * The channel is conflated, so only the newest (port, peers) pair waits for the consumer in
     * init, and trySend from the discovery callback never suspends.
     */
    private val imagePeers = Channel<Pair<Int, List<String>>>(Channel.CONFLATED)
    var imageDiscoveryReady by mutableStateOf(false)
        private set
    /**
     * The first callback forwards discovered peers to the channel, and the trailing lambda mirrors
     * discovery readiness into imageDiscoveryReady.
     */
    private val imageDiscovery = AndroidLanDiscovery(application, { port, peers -> imagePeers.trySend(port to peers) }) { imageDiscoveryReady = it }
    var imageLanAllowed by mutableStateOf(application.canUseImageLan())
        private set

    /**
     * This runs on every cloud poll through updateCloudState, so permission changes and the
     * current image port reach discovery within about a second.
     */
    fun refreshImagePermission() {
        imageLanAllowed = getApplication<Application>().canUseImageLan()
        imageDiscovery.update(cloudState.images.port)
    }

    var runningHabit by mutableStateOf<RunningHabitSession?>(null)
        private set
    private val focusRunning: Boolean get() = runningHabit != null

    /**
     * If no session is running, a qualifying habit is started. Otherwise the running session is
     * stamped with a stop time, stored, and saved. Only after a successful save is it cleared and
     * the chosen other habit started. If the save fails, the stopped session stays stored, and the
     * next toggle saves it again with its original stop time.
     */
    fun toggleHabitTimer(habitId: String, onFinished: () -> Unit = {}) {
        if (!canWrite() || snapshot.spaceId.isBlank()) return
        val session = runningHabit
        val found = snapshot.find(CoreKind.Habit, habitId)
        // A habit that is missing from the snapshot can still be toggled when it is the running
        // one, so its session can always be stopped.
        if (found == null && session?.habitId != habitId) return
        // Only a different, focus-enabled and active habit is started after the running one stops
        val habit = found
            ?.takeIf { it.id != session?.habitId }
            ?.takeIf { it.flag("is_enable_focus_function") && !it.flag("is_archived") }
        if (session == null) {
            habit?.let { startHabitTimer(it.id) }
            return
        }
        // The Elvis operators keep the stop time and zone from an earlier failed attempt, so a
        // retry does not move the stop time.
        val stoppedSession = session.copy(stoppedAtMillis = session.stoppedAtMillis ?: System.currentTimeMillis(), stopTimeZone = session.stopTimeZone ?: ZoneId.systemDefault().id)
        // The stopped state is stored before the write starts, so it is already recorded while the
        // save is in progress.
        persistRunningHabit(stoppedSession)
        write(onSuccess = {
            if (runningHabit?.recordId == stoppedSession.recordId) {
                persistRunningHabit(null)
                habit?.let { startHabitTimer(it.id) }
                viewModelScope.launch { toggleHabitTimerFinish(onFinished) }
            }
        }) { toggleHabitTimerSave(it, stoppedSession) }
    }

    private fun startHabitTimer(habitId: String) {
        // Each start gets a fresh random UUID and the current wall-clock time.
        persistRunningHabit(RunningHabitSession(habitId, UUID.randomUUID().toString(), System.currentTimeMillis()))
    }

    private fun persistRunningHabit(session: RunningHabitSession?) {
        // The key uses the space id of the snapshot at call time, so each space keeps its own
        // session.
        val key = "$HABIT_TIMER_KEY.${snapshot.spaceId}"
        plannerPreferences.edit {
            if (session == null) remove(key) else putString(key, Json.encodeToString(RunningHabitSession.serializer(), session))
        }
        runningHabit = session
    }

    var accountBusy by mutableStateOf(false)
        private set
    /**
     * This caps the size of operationResults in writeTracked.
     */
    private val maximumOperationReceipts = 32
    private val mutableSnapshot = MutableStateFlow(CoreSnapshot())
    private val plannerPreferences = application.getSharedPreferences(PLANNER_PREFERENCES, Context.MODE_PRIVATE)
    val snapshots: StateFlow<CoreSnapshot> = mutableSnapshot.asStateFlow()
    var isOpeningAtLaunch by mutableStateOf(true)
        private set
    var loading by mutableStateOf(true)
        private set
    var busy by mutableStateOf(false)
        private set
    var taskCompletionFeedback by mutableStateOf<TaskCompletionFeedback?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var refreshError by mutableStateOf<String?>(null)
        private set
    /**
     * Null means no filter: visibleTasks shows tasks from every planner.
     */
    var selectedPlannerIds by mutableStateOf<Set<String>?>(null)
        private set
    var pendingPlanScheduleId by mutableStateOf<String?>(null)
        private set
    internal var isAppInForeground by mutableStateOf(false)
        private set
    var operationResults by mutableStateOf<Map<String, String?>>(emptyMap())
        private set

    val snapshot: CoreSnapshot get() = mutableSnapshot.value
    val tasks: List<TaskItem> get() = snapshot.tasks
    /**
     * Creating a planner is allowed with an active membership, or when the space has no projects
     * yet.
     */
    internal val canCreatePlanner: Boolean get() = cloudState.membership?.active == true || snapshot.get(CoreKind.Project).isEmpty()
    val visibleTasks: List<TaskItem>
        get() = tasks.filter { item ->
            val selected = selectedPlannerIds
            selected == null || item.projectId in selected
        }

    /**
     * The override applies only while feedback for this task is still pending; otherwise callers
     * fall back to the task's stored state.
     */
    fun taskCompletionOverride(id: String): Boolean? {
        val feedback = taskCompletionFeedback ?: return null
        return feedback.takeIf { it.pending && it.taskId == id }?.finished
    }

    fun requestPlanSchedule(id: String) {
        pendingPlanScheduleId = id
    }

    fun consumePlanSchedule() {
        pendingPlanScheduleId = null
    }

    init {
        viewModelScope.launch {
            // The loop ends when onCleared closes the channel. A failed peer update only marks
            // discovery not ready, and later pairs are still handled.
            for ((port, peers) in imagePeers) {
                try {
                    repository.imagePeers(port, peers)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    imageDiscoveryReady = false
                }
            }
        }
        // The initial refresh clears isOpeningAtLaunch when it finishes, whether it succeeds or
        // fails.
        refresh(initial = true)
        viewModelScope.launch {
            while (true) {
                try {
                    updateCloudState()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error = e.message ?: "无法读取云同步状态"
                } catch (e: LinkageError) {
                    error = "云同步原生库加载失败：${e.message}"
                }
                delay(1_000)
            }
        }
    }

    /**
     * This holds a refresh requested by a space change until no write or account action is busy.
     */
    private var spaceRefreshPending = false

    internal suspend fun updateCloudState() {
        cloudOnline = connectivity?.activeNetwork != null
        val latest = repository.cloudSnapshot()
        // When the snapshot is still empty, the cloud's last known space counts as the previous
        // one. For example, an empty snapshot, cloud space "A" and a latest space of "B" counts as
        // a change.
        val previousSpaceId = snapshot.spaceId.ifEmpty { cloudState.space.id }
        // An empty previous id means nothing has been loaded yet, so the first space seen is not
        // treated as a change.
        val spaceChanged = previousSpaceId.isNotEmpty() && previousSpaceId != latest.space.id
        cloudState = latest
        refreshImagePermission()
        if (spaceChanged) {
            selectedPlannerIds = null
            operationResults = emptyMap()
            pendingPlanScheduleId = null
            // An empty snapshot has an empty space id, so the next publishSnapshot sees a
            // different space and reloads that space's selection and habit session.
            mutableSnapshot.value = CoreSnapshot()
            // Only the in-memory session is dropped; the stored session for the old space stays in
            // preferences.
            runningHabit = null
            spaceRefreshPending = true
        }
        if (busy || accountBusy) return
        if (spaceRefreshPending) {
            spaceRefreshPending = false
            refresh()
            return
        }
        val current = snapshot
        if (loading || current.spaceId.isEmpty()) return
        val syncedRevision = repository.activeRevision(current.spaceId) ?: return
        // activeRevision suspends, so the flags are checked again, and snapshot === current
        // ensures no newer snapshot was published during the wait.
        if (!busy && !accountBusy && !loading && snapshot === current && syncedRevision != current.revision) refresh()
    }

    fun accountAction(
        changesSpace: Boolean = false,
        onSuccess: () -> Unit = {},
        operation: suspend (CoreRepository) -> Unit,
    ) {
        if (accountBusy || busy) return
        // A running focus session would lose its space-specific preference key if the space
        // changed, so space-changing actions are refused while one runs.
        if (changesSpace && focusRunning) {
            error = "请先结束并保存当前专注，再切换数据空间。"
            return
        }
        accountBusy = true
        // accountBusy is set before launching, so a second call made before the coroutine starts
        // is rejected.
        viewModelScope.launch { AccountAction(operation, this@LocalDataStore, onSuccess)(this) }
    }

    internal fun setError(message: String) {
        error = message
    }

    internal fun setAccountBusy(value: Boolean) {
        accountBusy = value
    }

    fun cloudForeground(value: Boolean) {
        isAppInForeground = value
        imageDiscovery.foreground(value)
        viewModelScope.launch {
            try {
                repository.foreground(value)
            } catch (e: Exception) {
                // A catch of Exception also catches cancellation, so cancellation is rethrown
                // explicitly to let the scope cancel normally.
                if (e is CancellationException) throw e
                error = e.message
            }
        }
    }

    fun cloudNetworkAvailable() {
        viewModelScope.launch {
            imageDiscovery.networkChanged()
            try {
                repository.networkAvailable()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = e.message
            }
        }
    }

    fun selectPlanner(id: String) {
        val current = snapshot
        if (current.spaceId.isEmpty() || id !in current.plannerIds) return
        // Null selection is expanded to all planners before toggling. For example, with planners
        // {a, b} and no selection, selecting a gives {b}.
        val selected = selectedPlannerIds ?: current.plannerIds
        val updated = if (id in selected) selected - id else selected + id
        selectedPlannerIds = updated
        plannerPreferences.edit { putStringSet(plannerSelectionKey(current.spaceId), updated) }
    }

    private fun plannerSelectionKey(spaceId: String) = "$SELECTED_PLANNER_IDS.$spaceId"

    private fun publishSnapshot(next: CoreSnapshot) {
        // This compares against the old snapshot, so it must run before the new value is assigned
        // below.
        if (snapshot.spaceId != next.spaceId) {
            taskCompletionFeedback = null
            runningHabit = plannerPreferences.getString("$HABIT_TIMER_KEY.${next.spaceId}", null)
                ?.let { runCatching { Json.decodeFromString(RunningHabitSession.serializer(), it) }.getOrNull() }
            selectedPlannerIds = plannerPreferences.getStringSet(plannerSelectionKey(next.spaceId), null)?.toSet()
        }
        mutableSnapshot.value = next
    }

    fun dismissError() {
        error = null
    }

    fun refresh() = refresh(initial = false)

    private fun refresh(initial: Boolean) {
        // Refreshes are skipped while a write is in progress; writeLocal publishes its own
        // snapshot when it finishes.
        if (busy) return
        viewModelScope.launch {
            loading = true
            try {
                publishSnapshot(repository.snapshot())
                refreshError = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                refreshError = e.message ?: "无法读取本地数据"
            } catch (e: LinkageError) {
                refreshError = "Rust 原生库加载失败：${e.message}"
            } finally {
                loading = false
                if (initial) isOpeningAtLaunch = false
            }
        }
    }

    fun write(onSuccess: () -> Unit = {}, operation: suspend (CoreRepository) -> Unit) {
        writeLocal("local_write", onSuccess = onSuccess, operation = operation)
    }

    internal fun writeNote(
        space: String,
        onSuccess: () -> Unit = {},
        onFinished: () -> Unit = {},
        operation: suspend CoreRepository.() -> Unit,
    ): Boolean {
        if (!canWriteNote(space)) return false
        writeLocal("note_write", onSuccess = onSuccess, onFinished = onFinished, operation = operation)
        return true
    }

    internal fun canWriteNote(space: String): Boolean = canWrite() && space.isNotEmpty() && space == snapshot.spaceId

    /**
     * A non-null refreshError blocks all writes until a later successful publish clears it.
     */
    private fun canWrite(): Boolean = !busy && !accountBusy && !loading && refreshError == null

    /**
     * The operation's result of type T is passed to refreshOperation, so callers such as
     * toggleTask can build the next snapshot from it instead of reloading everything.
     */
    private fun <T> writeLocal(
        operationName: String,
        onSuccess: () -> Unit = {},
        onFinished: () -> Unit = {},
        refreshOperation: suspend (T) -> CoreSnapshot = { repository.snapshot() },
        operation: suspend (CoreRepository) -> T,
    ) {
        if (!canWrite()) return
        // The space is captured before launching, so the write targets the space the user saw even
        // if the space changes in the meantime.
        val expectedSpaceId = snapshot.spaceId
        busy = true
        viewModelScope.launch {
            val startedAt = SystemClock.elapsedRealtime()
            // The result ends as saved, saved_refresh_failed, cancelled, or stays write_failed. It
            // is used only for the log line.
            var result = "write_failed"
            var writeDuration: Long? = null
            var refreshDuration: Long? = null
            try {
                val written = repository.inSpace(expectedSpaceId, operation)
                writeDuration = SystemClock.elapsedRealtime() - startedAt
                val refreshStartedAt = SystemClock.elapsedRealtime()
                try {
                    publishSnapshot(refreshOperation(written))
                    refreshError = null
                    result = "saved"
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    result = "saved_refresh_failed"
                    refreshError = "数据已保存，但列表刷新失败：${e.message}"
                } finally {
                    refreshDuration = SystemClock.elapsedRealtime() - refreshStartedAt
                }
                // onSuccess runs whenever the write itself succeeded, even if the refresh after it
                // failed.
                onSuccess()
            } catch (e: CancellationException) {
                result = "cancelled"
                throw e
            } catch (e: StaleTaskOrderException) {
                // Reload the local data so the user retries against the current task order
                try {
                    publishSnapshot(repository.snapshot())
                } catch (reload: CancellationException) {
                    throw reload
                } catch (reload: Exception) {
                    refreshError = reload.message ?: "无法读取本地数据"
                }
                error = e.message ?: "任务已变化，请重试"
            } catch (e: Exception) {
                error = e.message ?: "本地操作失败，请重试"
            } finally {
                val totalDuration = SystemClock.elapsedRealtime() - startedAt
                // When the write failed, writeDuration is null and the total time is logged as
                // write_ms.
                Log.d(WRITE_DIAGNOSTICS_TAG, "本地保存汇总｜operation=$operationName result=$result write_ms=${writeDuration ?: totalDuration} refresh_ms=${refreshDuration ?: "-"} total_ms=$totalDuration")
                onFinished()
                // busy is cleared last, after onFinished, so callbacks still see the write as in
                // progress.
                busy = false
            }
        }
    }

    fun consumeOperation(id: String) {
        // Callers remove a receipt once they have read it, freeing room under the 32-entry limit.
        operationResults -= id
    }

    fun writeTracked(
        requestId: String,
        operation: suspend (CoreRepository) -> String?,
    ) {
        var message: String? = null
        // message is assigned in the operation, and onSuccess runs only after the operation
        // returns; a null message is a receipt too. With 32 receipts, a 33rd drops the oldest
        // entry.
        write(
            onSuccess = {
                // Keep only the most recent receipts
                operationResults = (operationResults + (requestId to message)).entries.toList()
                    .takeLast(maximumOperationReceipts).associate { it.key to it.value }
            },
        ) { message = operation(it) }
    }

    fun toggleTask(id: String) {
        if (!canWrite()) return
        val base = snapshot
        val current = base.find(CoreKind.Task, id) ?: return
        // The target state is fixed from the snapshot at tap time; the write sets that value
        // rather than flipping whatever is stored.
        val finished = !current.flag("is_finished")
        val feedback = TaskCompletionFeedback(id, finished, SystemClock.elapsedRealtime())
        // This feedback is shown at once, before the write runs, through taskCompletionOverride.
        taskCompletionFeedback = feedback
        writeLocal<TaskCompletionResult>(
            "toggle_task",
            onFinished = {
                if (taskCompletionFeedback == feedback) {
                    taskCompletionFeedback = if (snapshot.find(CoreKind.Task, id)?.flag("is_finished") == finished) {
                        feedback.copy(pending = false)
                    } else {
                        null
                    }
                }
            },
            refreshOperation = { completion ->
                val refreshStartedAt = SystemClock.elapsedRealtime()
                val incremental = withContext(Dispatchers.Default) { base.toggleTaskMerged(completion) }
                if (incremental != null && snapshot === base) {
                    Log.d(WRITE_DIAGNOSTICS_TAG, "operation=toggle_task refresh_mode=incremental merge_ms=${SystemClock.elapsedRealtime() - refreshStartedAt}")
                    incremental
                } else {
                    Log.d(WRITE_DIAGNOSTICS_TAG, "operation=toggle_task refresh_mode=full base_revision=${base.revision} previous_revision=${completion.previous_revision}")
                    repository.snapshot(true)
                }
            },
            operation = { it.toggleTaskCompletion(id, finished) },
        )
    }

    fun mutateTasks(ids: Set<String>, action: JsonObject, done: () -> Unit = {}) {
        write(done) { it.mutateTasks(ids, action) }
    }

    fun toggleSubtask(id: String) {
        // A subtask missing from the snapshot is ignored.
        val current = snapshot.find(CoreKind.TaskSubtask, id) ?: return
        write { toggleSubtaskSave(it, current) }
    }

    fun moveTask(id: String, date: String?) {
        write { MoveTask(id, date)(it) }
    }

    fun deleteTask(id: String, done: () -> Unit) {
        write(done) { DeleteTask(id)(it) }
    }

    fun saveTask(item: TaskItem, isNew: Boolean, done: () -> Unit) {
        write(done) { it.saveTaskBody(isNew, this, item) }
    }

    override fun onCleared() {
        // Discovery is told the app is in the background, and the channel is closed, which ends
        // the peer loop started in init.
        imageDiscovery.foreground(false)
        imagePeers.close()
        // viewModelScope is already cancelled here, so stopping the cloud runs on its own scope
        CoroutineScope(Dispatchers.IO).launch { repository.stopCloud() }
    }

    private companion object {
        const val PLANNER_PREFERENCES = "iplan-ui"
        const val SELECTED_PLANNER_IDS = "selected_planner_ids"
        const val HABIT_TIMER_KEY = "habit_timer"
        const val WRITE_DIAGNOSTICS_TAG = "IPlanLocalWrite"
    }
}
