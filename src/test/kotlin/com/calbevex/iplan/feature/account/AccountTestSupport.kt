/*
 * Starts the cloud server from stubs/cloud once per JVM on a free loopback port and gives tests
 * two clients of it. OtherDevice is a bare CloudService that signs in and edits tasks as a second
 * device. AccountStore is the app's LocalDataStore view model, built over the test Application.
 * Both write StandInCloud.url into cloud-server.txt in their root, so whichever touches the lazy
 * url first starts the process. Sign-in codes and memberships pass through files in the server's
 * data directory, and AccountStore's helpers each start a store call and then wait in
 * AccountStore.await.
 */
package com.calbevex.iplan.feature.account

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.task.TaskItem
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf
import uniffi.iplan_core_ffi.CloudService
import uniffi.iplan_core_ffi.SecureCredentials

/** The stand-in cloud server (stubs/cloud/CloudServer.java), started once on a free loopback port. */
object StandInCloud {
    val data: File = Files.createTempDirectory("cloud-server").toFile()
    /**
     * On first read, the server source is looked for under the module directory and then the
     * project directory. It is run by the JDK's own java launcher with port 0 and the data
     * directory, and the URL is whatever follows "listening on " in its console log, polled every
     * 50 ms for up to 60 seconds.
     */
    val url: String by lazy {
        val source = listOf("../stubs/cloud/CloudServer.java", "stubs/cloud/CloudServer.java").map(::File).first { it.exists() }
        val log = File(data, "console.txt")
        val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, source.path, "0", data.path)
            .redirectErrorStream(true).redirectOutput(log).start()
        // The process and its data directory live until the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy(); data.deleteRecursively() })
        val end = System.currentTimeMillis() + 60_000
        var found: String? = null
        while (found == null) {
            check(System.currentTimeMillis() < end) { "the stand-in cloud did not start" }
            Thread.sleep(50)
            found = log.takeIf(File::exists)?.readLines()?.firstOrNull { it.startsWith("listening on ") }?.removePrefix("listening on ")
        }
        found
    }

    /** The code the stand-in "mailed" last to this address. */
    fun code(email: String) = File(data, "mail.txt").readLines().last { " to $email:" in it }.substringAfterLast(' ')

    /** Billing records are written by tests only: this makes the user a lifetime member. */
    fun setPaid(userId: String) = File(data, "memberships.json").writeText("""{"$userId": {"type": "lifetime", "expiresAt": null}}""")
}

/** A second device of the same account: a CloudService over its own root, called as CoreRepository calls it. */
class OtherDevice(email: String) {
    private val json = Json { ignoreUnknownKeys = true }
    private val root: File = Files.createTempDirectory("device").toFile().also { File(it, "cloud-server.txt").writeText(StandInCloud.url) }
    /**
     * Credentials are kept only in this in-memory object, and load treats an empty saved value as
     * none.
     */
    val cloud: CloudService = CloudService.open(root.path, false, "我的计划本", object : SecureCredentials {
        var value: String? = null
        override fun load(environment: String) = value?.takeIf { it.isNotEmpty() }
        override fun save(environment: String, value: String) { this.value = value }
    })

    init {
        // sendCode must come first, because StandInCloud.code reads the last code mailed to this
        // address and throws if none was mailed.
        cloud.sendCode(email)
        cloud.login(StandInCloud.code(email))
    }

    /**
     * The active core returns the task as JSON text, and only its data object is kept; getValue
     * throws if that object is absent.
     */
    private fun task(id: String) = json.parseToJsonElement(cloud.activeCore().get("task", id)).jsonObject.getValue("data").jsonObject
    fun name(id: String) = task(id).getValue("name").jsonPrimitive.content
    fun rename(id: String, name: String) {
        // Every stored field is copied and only name is replaced, then wrapped with kind task for
        // update; requestSync pushes the change to the server.
        val data = JsonObject(task(id) + ("name" to JsonPrimitive(name)))
        cloud.activeCore().update(JsonObject(mapOf("kind" to JsonPrimitive("task"), "data" to data)).toString())
        cloud.requestSync()
    }
}

/** The app's LocalDataStore over the real native core, its root pointed at the stand-in cloud. */
class AccountStore {
    private val viewModels = ViewModelStore()
    val application: Application = ApplicationProvider.getApplicationContext()
    val store: LocalDataStore
    val opened = mutableListOf<String>()
    val preferences by lazy { AppPreferences(application) }

    init {
        // This is written before the view model is created, so the store's files directory already
        // names the server when it opens.
        File(application.filesDir, "cloud-server.txt").writeText(StandInCloud.url)
        // A factory of this test's Application (getInstance keeps the first test's, and with it its files).
        store = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(application))[LocalDataStore::class.java]
        // The store counts as ready once it has published a snapshot with a space id and stopped
        // loading.
        await("the first snapshot") { store.snapshot.spaceId.isNotEmpty() && !store.loading }
    }

    fun clear() {
        viewModels.clear()
        // Blocks until the repository's cloud connection has stopped, after the view model store
        // is cleared.
        runBlocking { store.repository.stopCloud() }
    }

    /** Runs main-thread work (advancing the clock by [step]) until [done] holds. */
    fun await(what: String, rule: ComposeContentTestRule? = null, step: Duration = Duration.ZERO, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // idleFor runs main-looper work due within step. With Duration.ZERO only work that is
            // already due runs, so timed store work moves on only when a step is given.
            shadowOf(Looper.getMainLooper()).idleFor(step) // the store's own timers
            if (!step.isZero) rule?.mainClock?.advanceTimeBy(step.toMillis()) // the screens' coroutines
            rule?.waitForIdle()
            if (done()) return
            // The 20-second limit is wall-clock time, however far the clocks are advanced. The
            // failure names the store's error and cloud state and prints the semantics tree when a
            // rule is given.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; error=${store.error} cloud=${store.cloudState}\n${rule?.onAllNodes(isRoot())?.printToString(99)}" }
            Thread.sleep(20)
        }
    }

    /** Runs one account action through the store and waits for it. */
    fun account(changesSpace: Boolean = false, operation: suspend (com.calbevex.iplan.data.CoreRepository) -> Unit) {
        store.accountAction(changesSpace, operation = operation)
        // Waits on accountBusy rather than busy, so only the account action itself is awaited.
        await("the account action") { !store.accountBusy }
    }

    fun signIn(email: String) {
        account { it.sendCode(email) }
        // Checked between the two steps, so a failed send is reported here instead of as a missing
        // mailed code.
        check(store.cloudState.challenge != null) { "no code sent: ${store.error} busy=${store.busy}" }
        account(true) { it.login(StandInCloud.code(email)) }
        check(store.cloudState.user?.email == email) { "not signed in: ${store.error}" }
    }

    fun addTask(title: String): TaskItem {
        await("a writable store") { !store.busy && !store.loading }
        // New tasks go into the list flagged is_inbox; first throws if the snapshot has none.
        val inbox = store.snapshot.get(CoreKind.TaskList).first { it.flag("is_inbox") }
        store.saveTask(TaskItem(title = title, listId = inbox.id), isNew = true) {}
        await("saveTask") { !store.busy }
        // The task is found again by title, so with duplicate titles the first match is returned.
        return store.tasks.first { it.title == title }
    }

    fun rename(task: TaskItem, title: String) {
        await("a writable store") { !store.busy && !store.loading }
        // single fails if the id is no longer in store.tasks; copy keeps every other field of the
        // current task.
        store.saveTask(store.tasks.single { it.id == task.id }.copy(title = title), isNew = false) {}
        await("saveTask") { !store.busy }
    }

    /**
     * Only back, openPage and openEntity leave a trace, as entries in opened; the other actions do
     * nothing or return an empty remark.
     */
    fun actions() = ScreenActions(
        back = { opened += "back" }, openPage = { opened += "page:$it" }, openFeature = {}, choose = { _, _, _ -> },
        openTask = {}, createTask = {}, weekMore = { _, _ -> }, editRemark = { _, _, _ -> }, readRemark = { "" },
        finishPicker = {}, openPlanner = {}, openEntity = { page, id -> opened += "entity:$page:$id" }, openCalendar = {},
        createNote = {}, restoreNoteVersion = { _, _ -> }, openHabitGoalDraft = {},
    )

    @Composable
    fun Host(content: @Composable () -> Unit) =
        CompositionLocalProvider(LocalAppPreferences provides preferences, LocalDataStoreOwner provides store, content = content)
}
