package com.calbevex.iplan.feature.todo

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PickerKind
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.await
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.task.TaskItem
import org.junit.Assert.assertNull
import java.time.LocalDate

/**
 * The app's LocalDataStore over the real native core, built as the app's viewModel() builds it; as the owner of
 * LocalViewModelStoreOwner it hands the same store to IPlanApp().
 */
class TodoStore : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    override val viewModelStore = ViewModelStore()
    val application: Application = ApplicationProvider.getApplicationContext()
    // Not getInstance: that keeps the first Application it was given for the whole JVM.
    override val defaultViewModelProviderFactory = ViewModelProvider.AndroidViewModelFactory(application)
    val store: LocalDataStore = ViewModelProvider(this)[LocalDataStore::class.java]
    val preferences = AppPreferences(application)
    /** What the screens asked the navigator for, in order. */
    val opened = mutableListOf<String>()

    fun clear() = viewModelStore.clear()

    fun await(what: String, rule: ComposeContentTestRule? = null, done: () -> Boolean) = store.await(what, rule, done)

    fun ready() = await("the first snapshot") { store.snapshot.spaceId.isNotEmpty() && !store.loading }

    /** Waits for the write in flight, then checks it left no error. */
    fun settle(rule: ComposeContentTestRule? = null) {
        await("the write", rule) { !store.busy }
        assertNull(store.error)
    }

    val inbox get() = store.snapshot.get(CoreKind.TaskList).first { it.flag("is_inbox") }
    val planner get() = store.snapshot.get(CoreKind.Project).first()

    /** A new list of the planner; with [days], scheduled as a plan from today over that many more days. */
    fun list(title: String, days: Long? = null): LocalEntity {
        store.writeTracked("list") { it.saveListName(null, planner.id, title, null) }
        settle()
        val list = store.snapshot.get(CoreKind.TaskList).first { it.title == title }
        if (days != null) {
            store.write { it.schedulePlan(list.id, null, LocalDate.now(), LocalDate.now().plusDays(days)) }
            settle()
        }
        return list
    }

    fun task(title: String, start: String? = null, listId: String = inbox.id, subtasks: List<String> = emptyList()): TaskItem {
        store.saveTask(
            TaskItem(title = title, start = start, listId = listId, subtasks = subtasks.map { com.calbevex.iplan.feature.task.TaskSubtaskItem(title = it) }),
            isNew = true,
        ) {}
        settle()
        return store.tasks.first { it.title == title }
    }

    fun actions() = ScreenActions(
        back = { opened += "back" },
        openPage = { opened += "page:$it" },
        openFeature = { opened += "feature:$it" },
        choose = { kind: PickerKind, id: String, value: String -> opened += "choose:$kind:$id:$value" },
        openTask = { opened += "task:$it" },
        createTask = { opened += "create:$it" },
        weekMore = { day, week -> opened += "more:$day:$week" },
        editRemark = { page: PageId, _, value -> opened += "remark:$page:$value" },
        readRemark = { "" },
        finishPicker = { opened += "finish:${it.requestId}:${it.value}" },
        openPlanner = { opened += "planner" },
        openEntity = { page, id -> opened += "entity:$page:$id" },
        openCalendar = { opened += "calendar" },
        createNote = { opened += "note:$it" },
        restoreNoteVersion = { _, _ -> },
        openHabitGoalDraft = { },
    )

    /** Provides what the app's root provides: preferences, the store and its snapshot. */
    @Composable
    fun Host(content: @Composable () -> Unit) {
        CompositionLocalProvider(LocalAppPreferences provides preferences, LocalDataStoreOwner provides store) {
            LocalCoreSnapshot.Provide(store.snapshots.collectAsState(), content)
        }
    }
}
