/*
 * Runs the anniversary screens over a real LocalDataStore and the native core, checking what each
 * user step writes to the snapshot. Every anniversary and category is deleted before each test,
 * because the store's space persists between tests. Data is seeded through the store's
 * saveAnniversaryFields, and the screen under test is shown with the live snapshot provided.
 * Navigation is recorded in calls instead of performed. After a UI action that writes, settle
 * waits for the store to go idle, asserts there is no error and lets Compose recompose before the
 * snapshot is checked.
 */
package com.calbevex.iplan.feature.anniversary

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.await
import com.calbevex.iplan.feature.ScreenActions
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The anniversary jobs through the screens, the app's LocalDataStore and the native core. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp") // tall enough that every row of the detail page is on screen
class AnniversaryJobsTest {
    @get:Rule val compose = createComposeRule()
    private val viewModels = ViewModelStore()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(application))[LocalDataStore::class.java]
    private val zone = ZoneId.of("Asia/Shanghai")
    /**
     * today is fixed when the test is built, in the same zone the seeded anniversaries use.
     */
    private val today = LocalDate.now(zone)
    private val calls = mutableListOf<Any?>()
    /**
     * Each navigation action appends what it receives to calls: back as a string, openPage as the
     * page, editRemark as a list and openEntity as a pair.
     */
    private val actions = ScreenActions(
        back = { calls += "back" }, openPage = { calls += it }, openFeature = {}, choose = { _, _, _ -> }, openTask = {},
        createTask = {}, weekMore = { _, _ -> }, editRemark = { page, id, note -> calls.add(listOf(page, id, note)) },
        readRemark = { "" }, finishPicker = {}, openPlanner = {}, openEntity = { page, id -> calls += page to id },
        openCalendar = {}, createNote = {}, restoreNoteVersion = { _, _ -> }, openHabitGoalDraft = {},
    )

    /** The store's space outlives a test, so each starts without anniversaries or categories. */
    @Before
    fun open() {
        await("the first snapshot") { store.snapshot.spaceId.isNotEmpty() && !store.loading }
        (store.snapshot.get(CoreKind.Anniversary) + store.snapshot.get(CoreKind.AnniversaryCategory)).forEach { entity ->
            store.write { it.delete(entity.type, entity.id) }
            // Each delete is finished before the next one starts.
            await("cleanup") { !store.busy }
        }
    }

    /** Taps the text once it is shown (sheets and dialogs appear a frame later). */
    private fun tap(text: String) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
    }

    @After
    fun clear() = viewModels.clear()

    private fun await(what: String, done: () -> Boolean) = store.await(what, done = done)

    /** Waits for the store's write and the snapshot it publishes. */
    private fun settle() {
        // The first idle hands a click's write to the store before busy is read. The second lets
        // the published snapshot reach the screen.
        compose.waitForIdle()
        await("the write") { !store.busy }
        assertNull(store.error)
        compose.waitForIdle()
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent {
        val snapshot = store.snapshots.collectAsState()
        CompositionLocalProvider(LocalDataStoreOwner provides store, LocalAppPreferences provides AppPreferences(application)) {
            // Screens read data through LocalCoreSnapshot, which is fed from the store's snapshots
            // flow, so each write recomposes them.
            LocalCoreSnapshot.Provide(snapshot, content)
        }
    }

    private fun seed(kind: CoreKind, title: String, fields: Map<String, Any?> = emptyMap()): String {
        // Anniversaries carry their label in title and categories in name.
        val key = if (kind == CoreKind.Anniversary) "title" else "name"
        // Numbers become JSON numbers and everything else is cast to String?, so a null category
        // id becomes JSON null; any other type throws.
        store.write { it.saveAnniversaryFields(kind, null, (fields + (key to title)).mapValues { (_, v) -> if (v is Number) JsonPrimitive(v) else JsonPrimitive(v as String?) }) }
        await("seed $title") { !store.busy }
        // single on the title relies on the cleanup in open, which leaves no older entity with the
        // same title.
        return store.snapshot.get(kind).single { it.title == title }.id
    }

    /** A yearly anniversary whose 4th anniversary (a whole leap cycle on, so also from a 29 February) is 5 days ahead, and a one-off 10 days ahead. */
    private fun seedBoth(categoryId: String? = null): Pair<String, String> {
        // Noon in the anniversary zone, as epoch seconds, keeps each date on its own calendar day.
        fun at(date: LocalDate) = date.atTime(LocalTime.NOON).atZone(zone).toEpochSecond()
        val yearly = seed(CoreKind.Anniversary, "相识", mapOf("occurred_at" to at(today.plusDays(5).minusYears(4)), "recurrence" to "yearly", "time_zone_identifier" to zone.id))
        val once = seed(CoreKind.Anniversary, "旅行", mapOf("occurred_at" to at(today.plusDays(10)), "recurrence" to "none", "time_zone_identifier" to zone.id, "category_id" to categoryId))
        return yearly to once
    }

    private fun anniversary(id: String): LocalEntity? = store.snapshot.find(CoreKind.Anniversary, id)
    /**
     * Days from the yearly anniversary's first date to today, which is the elapsed count its row
     * shows.
     */
    private fun elapsedOfYearly() = "已经 ${ChronoUnit.DAYS.between(today.plusDays(5).minusYears(4), today)} 天"

    @Test
    fun browsesFiltersAndDeletesFromTheList() {
        val family = seed(CoreKind.AnniversaryCategory, "家人")
        val (_, once) = seedBoth(family)
        // The list reports row taps through this lambda, and they are recorded as a page-id pair.
        show { AnniversaryList { page, id -> calls += page to id } }
        compose.onNodeWithText("还有 10 天").assertExists()
        compose.onNodeWithText(elapsedOfYearly()).assertExists()
        compose.onNodeWithText("距 4 周年还有 5 天").assertExists()
        // Only the one-off is filed under the category, so choosing it hides the yearly row.
        tap("家人")
        compose.onNodeWithText("相识").assertDoesNotExist()
        tap("全部")
        tap("相识")
        assertEquals(PageId.AnniversaryDetail, (calls.last() as Pair<*, *>).first)
        // A long press opens the delete confirmation, and the following tap on the delete text
        // confirms it.
        compose.onNodeWithText("旅行").performTouchInput { longClick() }
        compose.onNodeWithText("删除这个纪念日？").assertExists()
        tap("删除")
        settle()
        assertNull(anniversary(once))
        compose.onNodeWithText("旅行").assertDoesNotExist()
    }

    @Test
    fun createsAnAnniversaryWithEveryField() {
        val family = seed(CoreKind.AnniversaryCategory, "家人")
        // The date comes from anniversaryZoneAtCreation, so it is 10 days ahead in the zone the
        // new anniversary is created in.
        val date = LocalDate.now(anniversaryZoneAtCreation()).plusDays(10)
        // Opens a new anniversary (null id) on that date with an initial remark; the last lambda
        // reports when the remark has been taken in.
        show { AnniversaryDetailScreen(null, date.toString(), actions, "带蛋糕") { calls += "remark consumed" } }
        compose.onNodeWithText("还有 10 天").assertExists()
        tap("名称")
        // The name is padded with spaces, and the saved title is expected to be trimmed.
        compose.onNode(hasSetTextAction()).performTextReplacement(" 生日 ")
        tap("确定")
        tap("重复")
        tap("不重复")
        tap("倒数方式")
        tap("按工作日")
        tap("分类")
        tap("家人")
        tap("卡片主题")
        tap("日出 · ✓")
        // Counts Monday to Friday among the ten days after today, the same span the day countdown
        // covers.
        val workdays = (1L..10L).count { date.minusDays(10).plusDays(it).dayOfWeek <= DayOfWeek.FRIDAY }
        compose.onNodeWithText("还有 $workdays 个工作日").assertExists()
        // Nothing is written while creating; the save below writes every field at once.
        assertTrue(store.snapshot.get(CoreKind.Anniversary).isEmpty())
        compose.onNodeWithContentDescription("保存").performClick()
        settle()
        val saved = store.snapshot.get(CoreKind.Anniversary).single()
        assertEquals(listOf("生日", "带蛋糕", "none", "weekdays", family, "sunrise"),
            listOf("title", "note", "recurrence", "countdown_mode_raw_value", "category_id", "card_theme_raw_value").map(saved::text))
        assertEquals(date, saved.anniversaryDate.toLocalDate())
        // The remark is consumed before the page goes back.
        assertEquals(listOf("remark consumed", "back"), calls)
    }

    @Test
    fun editsFieldByFieldAndDeletes() {
        val (yearly, _) = seedBoth()
        show { AnniversaryDetailScreen(yearly, null, actions, null) {} }
        compose.onNodeWithText(elapsedOfYearly()).assertExists()
        tap("名称")
        compose.onNode(hasSetTextAction()).performTextReplacement("初识")
        tap("确定")
        // Unlike creation, each edit to an existing anniversary is written once its sheet closes,
        // so each one is settled and checked separately.
        settle()
        assertEquals("初识", anniversary(yearly)!!.title)
        tap("重复")
        tap("不重复")
        settle()
        assertEquals("none", anniversary(yearly)!!.text("recurrence"))
        tap("备注")
        // The note is edited on its own page: editRemark receives the page, the id and the current
        // note, which is empty here.
        assertEquals(listOf(PageId.AnniversaryRemark, yearly, ""), calls.last())
        compose.onNodeWithContentDescription("删除").performClick()
        tap("删除")
        settle()
        assertNull(anniversary(yearly))
        assertEquals("back", calls.last())
    }

    @Test
    fun editsTheNoteOnItsOwnPage() {
        val (_, once) = seedBoth()
        // The remark page gets the one-off's id and an empty current note; its callbacks record
        // back and any page it opens.
        show { AnniversaryRemarkScreen(once, "", store, { calls += "back" }, { calls += it }) }
        compose.onNode(hasSetTextAction()).performTextReplacement(" 订好酒店 ")
        compose.onNodeWithContentDescription("保存").performClick()
        settle()
        // Each round recomposes, and the wait ends when back is the only recorded call.
        await("the page to close") { compose.waitForIdle(); calls == listOf("back") }
        // The note is saved trimmed.
        assertEquals("订好酒店", anniversary(once)!!.text("note"))
    }

    @Test
    fun createsRenamesAndDeletesACategory() {
        // page chooses the screen: "new" shows the editor for a new category, "list" the category
        // list, and any other value the editor for that id.
        var page by mutableStateOf<String?>("new")
        show {
            when (val id = page) {
                "new" -> AnniversaryCategoryEditor(null, actions)
                "list" -> AnniversaryCategoriesScreen(actions)
                else -> AnniversaryCategoryEditor(id, actions)
            }
        }
        compose.onNode(hasSetTextAction()).performTextReplacement("家人")
        compose.onNodeWithContentDescription("保存").performClick()
        settle()
        val family = store.snapshot.get(CoreKind.AnniversaryCategory).single { it.title == "家人" }.id
        // Setting page to the new id recomposes into that category's editor.
        page = family
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).performTextReplacement("亲人")
        compose.onNodeWithContentDescription("保存").performClick()
        settle()
        assertEquals("亲人", store.snapshot.find(CoreKind.AnniversaryCategory, family)!!.title)

        val (_, once) = seedBoth(family)
        page = "list"
        compose.waitForIdle()
        // Only the one-off carries the category, so the list counts one.
        compose.onNodeWithText("1 个纪念日").assertExists()
        tap("亲人")
        tap("删除")
        compose.onNodeWithText("分类下的纪念日将变为未分类。").assertExists()
        tap("删除")
        settle()
        assertNull(store.snapshot.find(CoreKind.AnniversaryCategory, family))
        // Deleting the category keeps its anniversary and leaves it with an empty category_id.
        assertEquals("", anniversary(once)!!.text("category_id"))
        compose.onNodeWithText("还没有分类").assertExists()
    }

    @Test
    fun themesOtherThanSunriseNeedMembership() {
        val (_, once) = seedBoth()
        show { AnniversaryDetailScreen(once, null, actions, null) {} }
        compose.onNodeWithText("还有 10 天").assertExists()
        tap("卡片主题")
        // A theme marked Pro opens the membership page instead of being saved.
        tap("海洋 · Pro")
        compose.waitForIdle()
        assertEquals(PageId.Membership, calls.last())
        assertEquals("sunrise", anniversary(once)!!.text("card_theme_raw_value"))
    }
}
