/*
 * Drives the note screens (editor, list, history and version views) inside a ComponentActivity
 * over the real LocalDataStore. ScreenActions records navigation in backs, opened and restored
 * instead of moving between pages. show installs the store, preferences and an activity-result
 * registry, then waits for the first snapshot. Text is typed straight into the NoteRichTextView,
 * found by walking the view tree. Leaving through the back dispatcher makes the editor save, and
 * waitFor polls Compose until the store is idle. notes() hides notes that existed before show,
 * because stored data can outlive one test.
 */
package com.calbevex.iplan.feature

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.NoteDocumentRevision
import com.calbevex.iplan.data.NoteSaveData
import com.calbevex.iplan.data.ProjectNoteData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.File
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import java.time.LocalDate
import java.time.ZoneId
import com.calbevex.iplan.feature.account.StandInCloud

/**
 * The same authority is used to register the Photos provider and to build the picked URI.
 */
private const val PhotosAuthority = "com.calbevex.iplan.test.photos"

/** What the system photo picker hands back: a content URI of an image (its bytes registered by the test). */
class Photos : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The note screens over the app's LocalDataStore and the real native core. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class NoteScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModels = ViewModelStore()
    /** Built on first use, so a test can point the app's root at the stand-in cloud first. */
    private val store by lazy { ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(app))[LocalDataStore::class.java] }
    /**
     * Counts back callbacks; leave() waits for this to grow.
     */
    private var backs = 0
    /**
     * Pairs of page and id; openPage records an empty id.
     */
    private val opened = mutableListOf<Pair<PageId, String?>>()
    /**
     * Pairs of save uuid and note id from restoreNoteVersion.
     */
    private val restored = mutableListOf<Pair<String, String>>()
    private val actions = ScreenActions(
        back = { backs++ }, openPage = { opened += it to "" }, openFeature = {}, choose = { _, _, _ -> },
        openTask = {}, createTask = {}, weekMore = { _, _ -> }, editRemark = { _, _, _ -> }, readRemark = { "" },
        finishPicker = {}, openPlanner = {}, openEntity = { page, id -> opened += page to id }, openCalendar = {},
        createNote = {}, restoreNoteVersion = { a, b -> restored += a to b }, openHabitGoalDraft = {},
    )
    private val preferences by lazy { AppPreferences(app) }
    /** The photo picker's answer: the test's file for any launch. */
    private var picked: Uri? = null
    /**
     * Every launch is answered at once with picked, so the photo picker returns without another
     * activity.
     */
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    }

    @After
    fun clear() {
        viewModels.clear()
        // The cloud is stopped after the view models are cleared.
        kotlinx.coroutines.runBlocking { store.repository.stopCloud() }
        // The date sheet's holiday repository is one per process, made with this test's Application: later tests get their own.
        com.calbevex.iplan.feature.calendar.CalendarHolidayRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Same loop as the store's await, but idles Compose: it polls every 10 ms and fails after 20
     * seconds with both store errors in the message.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; error=${store.error} refreshError=${store.refreshError}" }
            Thread.sleep(10)
        }
    }

    private fun show(content: @Composable () -> Unit) {
        compose.setContent {
            CompositionLocalProvider(
                LocalDataStoreOwner provides store,
                LocalAppPreferences provides preferences,
                LocalActivityResultRegistryOwner provides registryOwner,
            ) { LocalCoreSnapshot.Provide(store.snapshots.collectAsState(), content) }
        }
        waitFor("the first snapshot") { store.snapshot.spaceId.isNotEmpty() && !store.loading }
        // Taken after the first snapshot, so notes() sees only notes this test creates.
        earlier = store.snapshot.get(CoreKind.ProjectNote).map { it.id }.toSet()
    }

    /** One visit of the editor: its own view-model store, as a new navigation entry has. */
    @Composable
    private fun Editor(id: String?, visit: Int, result: PickerResult? = null) = key(visit) {
        // Remembered inside key(visit), so each new visit gets a fresh view-model store and a
        // freshly loaded editor.
        val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { NoteEditorScreen(id, actions, result = result) }
    }

    /**
     * Depth-first search that returns the first NoteRichTextView in the tree, or null.
     */
    private fun find(view: View): NoteRichTextView? =
        view as? NoteRichTextView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)

    private fun editor(): NoteRichTextView {
        waitFor("the editor") { find(compose.activity.window.decorView) != null }
        return find(compose.activity.window.decorView)!!
    }

    /**
     * Focuses the editor, puts the cursor at the end and appends, all on the UI thread.
     */
    private fun type(text: String) = compose.runOnUiThread {
        val view = editor()
        view.requestFocus()
        view.setSelection(view.length())
        view.text.append(text)
    }

    private fun leave() {
        val before = backs
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Waits for both the back callback and the end of the store's write, so the save is in the
        // snapshot.
        waitFor("leaving the editor") { backs > before && !store.busy }
    }

    /** Notes stored since [show], so a test does not depend on what other tests left behind. */
    private var earlier = emptySet<String>()
    private fun notes() = store.snapshot.get(CoreKind.ProjectNote).filter { it.id !in earlier }

    @Test
    fun writesANoteThatIsSavedOnLeaveAndReopens() {
        var visit by mutableIntStateOf(0)
        var id by mutableStateOf<String?>(null)
        show { Editor(id, visit) }
        type("今天去公园")
        leave()
        val note = notes().single()
        assertEquals("今天去公园", note.text("legacy_content"))
        // The first leave writes exactly one version, holding the typed text.
        assertEquals("今天去公园", noteVersions(store.snapshot, note.id).single().let { NoteDocument.parse(it.content)!!.text })

        id = note.id
        // Raising visit with id set makes a new editor visit for the stored note.
        visit = 1
        waitFor("the reopened note") { editor().text.toString() == "今天去公园" }
        type("，很开心")
        leave()
        // The second leave adds one more version.
        assertEquals(2, noteVersions(store.snapshot, note.id).size)
        assertEquals("今天去公园，很开心", notes().single().text("legacy_content"))
    }

    @Test
    fun insertsAPickedPictureAndResizesIt() {
        val file = File(app.cacheDir, "photo.png")
        // An empty 40 by 20 PNG written to the cache.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file)
        picked = Uri.parse("content://$PhotosAuthority/photo.png")
        Robolectric.setupContentProvider(Photos::class.java, PhotosAuthority)
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { file.inputStream() }
        show { Editor(null, 0) }
        type("花")
        compose.onNodeWithContentDescription("插入图片").performClick()
        // U+FFFC, the object replacement character, stands in the text where the image is.
        waitFor("the imported picture") { editor().text.contains('\uFFFC') }
        val imageAt = editor().text.indexOf('\uFFFC')
        // the resize handle of the image before the cursor
        compose.runOnUiThread {
            editor().requestFocus()
            // The cursor goes just after the image, so the handle shown is that image's.
            editor().setSelection(imageAt + 1)
            (editor().parent as ViewGroup).children.first { it.contentDescription == "调整图片大小" }.performClick()
        }
        compose.onNodeWithContentDescription("图片大小").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // back closes the size panel (if still open), then leaves
        val before = backs
        // The first back may only close the size panel. A second back is sent only if the editor
        // has not left yet.
        repeat(2) { if (backs == before) compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        waitFor("leaving the editor") { backs > before && !store.busy }
        val note = notes().single()
        val body = NoteDocument.parse(noteVersions(store.snapshot, note.id).single().content)!!
        val image = body.attachments.single()
        // The width ratio set through the slider is stored within 0.01 of 0.5.
        assertEquals(0.5f, image.widthRatio!!, 0.01f)
        val path = kotlinx.coroutines.runBlocking { store.repository.noteImagePath(store.snapshot.spaceId, image.reference!!) }
        // The resolved copy has the source file's length.
        assertEquals(file.length(), File(path!!).length())
    }

    private fun seed(title: String, categoryId: String?) {
        // Writes a new note directly through the repository, with body text of the title plus a
        // fixed suffix.
        store.writeNote(store.snapshot.spaceId) {
            val draft = Json.decodeFromJsonElement<ProjectNoteData>(draft(CoreKind.ProjectNote).data)
            saveNote(draft.copy(title = title, category_id = categoryId), true, NoteDocumentRevision(null, false, false), NoteDocument.plain(title + "的内容").encode(), title + "的内容")
        }
        waitFor("seeding $title") { !store.busy }
    }

    @Test
    fun browsesNotesByCategoryStyleAndOrder() {
        show { NoteListScreen(null, null, { opened += it to "" }, { page, id -> opened += page to id }, {}) }
        var work: String? = null
        store.writeNote(store.snapshot.spaceId) { work = createNoteCategory("工作", null).uuid }
        waitFor("the category") { !store.busy }
        seed("周报", work)
        seed("购物单", null)
        // More than one node shows this text; the first one is clicked.
        compose.onAllNodesWithText("工作").onFirst().performClick()
        // The header reads category, note count and sort order.
        compose.onNodeWithText("工作 · 1 篇 · 按修改时间").assertExists()
        compose.onNodeWithText("购物单").assertDoesNotExist()
        // back to 全部 (a filter change scrolls to the top): the uncategorised note is listed too
        compose.onNodeWithText("全部").performClick()
        // Counts every stored note, since the 全部 header counts them all.
        val all = store.snapshot.get(CoreKind.ProjectNote).size // leftovers of other tests, if any, count too
        compose.onNodeWithText("全部 · $all 篇 · 按修改时间").assertExists()
        compose.onNodeWithText("购物单").assertExists()

        compose.onNodeWithContentDescription("显示方式").performClick()
        compose.onNodeWithText("网格").performClick()
        // The chosen style is saved in preferences.
        assertEquals(NoteListDisplayStyle.Grid, preferences.noteListDisplayStyle)
        compose.onNodeWithContentDescription("显示方式").performClick()
        compose.onNodeWithText("按创建时间").performClick()
        compose.onNodeWithText("全部 · $all 篇 · 按创建时间").assertExists()

        compose.onNodeWithText("周报").performClick()
        // Tapping a note opens the editor with that note's id.
        assertEquals(PageId.NoteEditor to notes().single { it.title == "周报" }.id, opened.last())
    }

    @Test
    fun renamesCreatesAndMovesCategories() {
        show { Editor(null, 0) }
        type("周末去爬山")
        compose.onNodeWithText("无标题").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("周末计划")
        compose.onNodeWithText("确定").performClick()
        waitFor("the title") { notes().singleOrNull()?.text("title") == "周末计划" }

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("移动到分类").performClick()
        // The button is matched by its text or its content description.
        compose.onNode(hasText("新建分类") or hasContentDescription("新建分类")).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("旅行")
        compose.onNodeWithText("确定").performClick()
        waitFor("the new category") { store.snapshot.get(CoreKind.NoteCategory).any { it.title == "旅行" } && !store.busy }
        val trip = store.snapshot.get(CoreKind.NoteCategory).single { it.title == "旅行" }
        assertEquals(trip.id, notes().single().text("category_id"))

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("移动到分类").performClick()
        compose.onNodeWithText("未分类").performClick()
        // Choosing 未分类 leaves category_id empty.
        waitFor("the move") { notes().single().text("category_id").isEmpty() && !store.busy }
        leave()
        // Moving between categories leaves the body as typed.
        assertEquals("周末去爬山", notes().single().text("legacy_content"))
    }

    @Test
    fun deletesANote() {
        var visit by mutableIntStateOf(0)
        var id by mutableStateOf<String?>(null)
        show { Editor(id, visit) }
        type("待删除")
        leave()
        id = notes().single().id
        visit = 1
        editor()
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("删除这篇笔记？").assertExists()
        val before = backs
        // The last node with this text is taken, the confirm button of the dialog.
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitFor("the deletion") { backs > before && !store.busy }
        assertTrue(notes().isEmpty())
    }

    /**
     * These are Compose state, so writing them recomposes the content given to show.
     */
    private var page by mutableStateOf("editor")
    private var visit by mutableIntStateOf(0)
    private var noteId by mutableStateOf<String?>(null)
    private var saveId by mutableStateOf<String?>(null)

    /** Writes two versions of a note, then opens its first version from the history list. */
    private fun openFirstVersion(before: () -> Unit = {}): NoteSaveData {
        show {
            when (page) {
                "editor" -> Editor(noteId, visit, saveId?.let { PickerResult(NoteRestoreResult, it) })
                "history" -> NoteHistoryScreen(noteId, actions)
                else -> NoteVersionScreen(saveId, actions)
            }
        }
        // Runs after the first snapshot and before any typing; one test logs in here.
        before()
        type("第一版")
        leave()
        noteId = notes().single().id
        visit = 1
        type("，第二版")
        leave()
        page = "history"
        compose.onNodeWithText("第一版").performClick()
        // noteVersions lists the newest first, so the last entry is the first version.
        val first = noteVersions(store.snapshot, noteId!!).last()
        assertEquals(PageId.NoteVersion to first.uuid, opened.last())
        saveId = first.uuid
        page = "version"
        waitFor("the version") { editor().text.toString() == "第一版" }
        return first
    }

    @Test
    fun listsHistoryAndGatesRestoreBehindMembership() {
        openFirstVersion()
        compose.onNodeWithText("恢复此版本").performClick()
        // no membership: the gate opens and nothing is restored
        assertEquals(PageId.Membership to "", opened.last())
        assertTrue(restored.isEmpty())
        // a restore result reaching the editor without membership changes nothing
        page = "editor"
        visit = 2
        waitFor("the editor") { editor().text.toString() == "第一版，第二版" }
    }

    /**
     * Starts the account operation, then waits until both account work and loading are finished.
     */
    private fun account(changesSpace: Boolean = false, operation: suspend (com.calbevex.iplan.data.CoreRepository) -> Unit) {
        store.accountAction(changesSpace, operation = operation)
        waitFor("the account action") { !store.accountBusy && !store.loading }
    }

    @Test
    fun restoresAnOlderVersionForAMember() {
        // Written before anything touches store, so the store is built against this server.
        File(app.filesDir, "cloud-server.txt").writeText(StandInCloud.url)
        val first = openFirstVersion {
            // Each run uses a unique address.
            val email = "notes-${System.nanoTime()}@example.com"
            account { it.sendCode(email) }
            // Logging in changes the space, hence true.
            account(true) { it.login(StandInCloud.code(email)) }
            // The server marks the user as paid, and the next action refreshes membership from it.
            StandInCloud.setPaid(store.cloudState.user!!.userId)
            account { it.refreshMembership() }
            assertTrue(store.cloudState.toString(), store.cloudState.membership!!.active)
        }
        compose.onNodeWithText("恢复此版本").performClick()
        // With membership, restore reports the version's uuid and its note's id.
        assertEquals(first.uuid to noteId, restored.single())
        // the navigator hands the version to the editor, which takes it and saves it on leave
        page = "editor"
        visit = 2
        waitFor("the restored text") { editor().text.toString() == "第一版" }
        leave()
        assertEquals("第一版", notes().single().text("legacy_content"))
        // The restored text is saved as a third version.
        assertEquals(3, noteVersions(store.snapshot, noteId!!).size)
    }

    @Test
    fun changesTheCreationTime() {
        show { Editor(noteId, visit) }
        type("早起")
        leave()
        noteId = notes().single().id
        visit = 1
        editor()
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("创建时间").performClick()
        // The date is confirmed first, then the time picker dialog opens.
        compose.onNodeWithContentDescription("确认").performClick()
        waitFor("the time picker") { ShadowDialog.getLatestDialog() is TimePickerDialog }
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The expected creation time is 07:30 today in the device zone, as epoch seconds held in a
        // Double.
        val today = LocalDate.now().atTime(7, 30).atZone(ZoneId.systemDefault()).toEpochSecond().toDouble()
        waitFor("the new creation time") { notes().single().number("created_at") == today && !store.busy }
    }
}
