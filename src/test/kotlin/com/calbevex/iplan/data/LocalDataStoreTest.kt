/*
 * Builds the app's LocalDataStore the way the app gets it, through ViewModelProvider with the
 * Android view-model factory. It then drives one task through create, complete and delete. Each
 * store call only starts the work. awaitWrite then idles the main looper until the store is no
 * longer busy and checks that neither error field is set. Only then are the snapshot and callbacks
 * checked.
 */
package com.calbevex.iplan.data

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.feature.task.TaskItem
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The app's LocalDataStore over the real native core: a task is created, completed and deleted. */
@RunWith(AndroidJUnit4::class)
class LocalDataStoreTest {
    /**
     * Cleared after the test, which clears the store's view model.
     */
    private val viewModels = ViewModelStore()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    // As the app's viewModel<LocalDataStore>() does: the Android factory builds it with the Application.
    private val store = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(application))[LocalDataStore::class.java]

    @After
    fun clear() = viewModels.clear()

    /**
     * Calls the shared await extension, which idles the main looper until done holds or 20 seconds
     * pass.
     */
    private fun await(what: String, done: () -> Boolean) = store.await(what, done = done)

    private fun awaitWrite(what: String) {
        await(what) { !store.busy }
        assertNull(store.error)
        assertNull(store.refreshError)
    }

    @Test
    fun createsCompletesAndDeletesATask() {
        await("the first snapshot") { store.snapshot.spaceId.isNotEmpty() && !store.loading }
        assertNull(store.refreshError)
        // Fresh data holds exactly one task list, its inbox.
        val inbox = store.snapshot.get(CoreKind.TaskList).single()
        val day = LocalDate.of(2026, 3, 14)

        var saved = false
        // The title is given with surrounding spaces; the stored title below comes back trimmed.
        store.saveTask(TaskItem(title = " 买牛奶 ", start = day.toString(), listId = inbox.id), isNew = true) { saved = true }
        awaitWrite("saveTask")
        assertTrue(saved)
        val created = store.snapshot.tasks.single()
        assertEquals("买牛奶", created.title)
        assertEquals(day.toString(), created.start)
        assertEquals(inbox.id, created.listId)
        assertEquals(false, created.finished)

        store.toggleTask(created.id)
        awaitWrite("toggleTask")
        assertTrue(store.snapshot.find(CoreKind.Task, created.id)!!.flag("is_finished"))
        assertTrue(store.snapshot.tasks.single().finished)
        // Feedback for the finished completion is no longer pending.
        assertEquals(false, store.taskCompletionFeedback?.pending)

        var deleted = false
        store.deleteTask(created.id) { deleted = true }
        awaitWrite("deleteTask")
        assertTrue(deleted)
        assertEquals(emptyList<TaskItem>(), store.snapshot.tasks)
        assertNull(store.snapshot.find(CoreKind.Task, created.id))
    }
}
