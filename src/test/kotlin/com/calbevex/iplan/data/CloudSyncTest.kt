/*
 * Runs each simulated device as a CoreRepository over its own temporary root, with blocking
 * helpers that re-read cloudSnapshot after every step. The first test follows one account through
 * a wrong and a right login code, a guest-data merge, the membership gate, two-device sync with a
 * conflict resolved each way, a restart and a logout. The second covers a device with no server
 * file, pending orders and feedback. The order of calls matters: login before completeLogin, and
 * setPaid then refreshMembership before the outbox can drain.
 */
package com.calbevex.iplan.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.calbevex.iplan.feature.account.StandInCloud
import uniffi.iplan_core_ffi.CoreFailure
import java.io.File
import java.nio.file.Files
import java.util.UUID

/**
 * CoreRepository's cloud calls against the stand-in server stubs/cloud/CloudServer.java (StandInCloud,
 * on a free loopback port); each device is a repository over a root whose cloud-server.txt
 * points at it.
 */
@RunWith(AndroidJUnit4::class)
class CloudSyncTest {
    companion object {
        /**
         * Polls value every 50 ms until it is non-null. It checks at least once even when ms is 0,
         * and throws IllegalStateException "timed out" once ms has passed.
         */
        fun <T : Any> waitFor(ms: Long, value: () -> T?): T {
            val end = System.currentTimeMillis() + ms
            while (true) {
                value()?.let { return it }
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(50)
            }
        }
    }

    /**
     * A null server writes no cloud-server.txt, so the repository starts with no cloud address.
     */
    private inner class Device(server: String? = StandInCloud.url) {
        val root: File = Files.createTempDirectory("device").toFile().also { root -> server?.let { File(root, "cloud-server.txt").writeText(it) } }
        /**
         * A var so a restart can replace the repository over the same root.
         */
        var repository = deviceRepository(root)
        fun state(): CloudState = runBlocking { repository.cloudSnapshot() }

        fun signIn(email: String) = runBlocking<Unit> {
            repository.sendCode(email)
            assertNotNull(state().challenge)
            repository.login(StandInCloud.code(email))
        }

        fun task(id: String) = runBlocking { repository.snapshot().find(CoreKind.Task, id)!! }
        fun rename(id: String, name: String) = runBlocking { repository.save(task(id).patch(mapOf("name" to JsonPrimitive(name))), false) }
        /**
         * Returns a fresh snapshot taken after requestSync, not requestSync's own result.
         */
        fun sync(): CloudState = runBlocking { repository.requestSync() }.let { state() }
        /**
         * single() throws unless exactly one conflict is pending.
         */
        fun resolve(keepLocal: Boolean) = runBlocking { repository.resolveConflict(state().conflicts.single(), keepLocal) }
    }

    @Test
    fun signInMergesGuestDataAndSyncsTwoDevicesWithConflicts() = runBlocking<Unit> {
        val email = "sync@example.com"
        val a = Device()
        val inbox = a.repository.snapshot().get(CoreKind.TaskList).single()
        val draft = a.repository.draft(CoreKind.Task).patch(mapOf("name" to JsonPrimitive("买牛奶"), "task_list_id" to JsonPrimitive(inbox.id)))
        val taskId = a.repository.save(draft, true).id

        a.repository.sendCode(email)
        // Picks a code sure to differ from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        val wrong = if (StandInCloud.code(email) == "000000") "111111" else "000000"
        assertThrows(CoreFailure::class.java) { runBlocking { a.repository.login(wrong) } }
        assertNull(a.state().user)
        a.repository.login(StandInCloud.code(email))
        val user = a.state().user!!
        assertEquals(email, user.email)
        // The guest task saved above is what leaves a merge pending after login.
        assertTrue(a.state().pending_merge)
        a.repository.completeLogin(true, true)
        val space = a.state().space
        assertEquals(user.userId, space.owner)
        assertEquals("买牛奶", a.task(taskId).text("name"))

        // unpaid: the membership gate holds, the merged guest data waits in the outbox
        assertFalse(a.state().membership!!.active)
        assertFalse(a.sync().sync_membership_active)
        assertEquals("云同步需要会员", a.state().status)
        assertTrue(a.state().pending_count > 0)
        // Redeeming a code still fails here, so only setPaid followed by refreshMembership turns
        // the membership on.
        assertThrows(CoreFailure::class.java) { runBlocking { a.repository.redeemMembership("PRO-2026") } }
        StandInCloud.setPaid(user.userId)
        a.repository.refreshMembership()
        assertTrue(a.state().membership!!.active)
        assertEquals(0, a.sync().pending_count)

        val b = Device()
        b.signIn(email)
        // The second device joins the existing space with no merge pending and receives the synced
        // task.
        assertFalse(b.state().pending_merge)
        assertEquals(space.id, b.state().space.id)
        assertEquals("买牛奶", b.task(taskId).text("name"))

        // both change the task: the second to sync meets a conflict and keeps its own version
        a.rename(taskId, "A 的版本")
        b.rename(taskId, "B 的版本")
        a.sync()
        // A synced first, so B's push conflicts: payload holds B's local version and
        // conflict.payload holds the cloud's copy from A.
        val conflict = b.sync().conflicts.single()
        assertEquals("B 的版本", conflict.payload!!.getValue("name").jsonPrimitive.content)
        assertEquals("A 的版本", conflict.conflict!!.payload!!.getValue("name").jsonPrimitive.content)
        b.resolve(keepLocal = true)
        assertTrue(b.state().conflicts.isEmpty())
        // The sync runs in the background, so the new name is polled for up to 10 s rather than
        // read at once.
        a.repository.networkAvailable() // automatic sync
        waitFor(10_000) { a.task(taskId).text("name").takeIf { it == "B 的版本" } }

        // and again, this time keeping the cloud's version
        a.rename(taskId, "A 再改")
        b.rename(taskId, "B 再改")
        a.sync()
        assertEquals(1, b.sync().conflicts.size)
        // keepLocal = false replaces B's edit with the cloud's "A 再改", leaving nothing to push.
        b.resolve(keepLocal = false)
        assertEquals("A 再改", b.task(taskId).text("name"))
        assertEquals(0, b.sync().pending_count)

        // the session survives a restart; logging out opens the guest space
        a.repository.stopCloud()
        a.repository = deviceRepository(a.root)
        assertEquals(email, a.state().user?.email)
        assertEquals(space.id, a.state().space.id)
        b.repository.logout()
        assertNull(b.state().user)
        // Logging out switches to the space whose id is "guest".
        assertEquals("guest", b.state().space.id)
        listOf(a, b).forEach { it.repository.stopCloud() }
    }

    @Test
    fun catalogueOrdersStayUnpaidAndFeedbackReachesTheServer() = runBlocking<Unit> {
        val offline = Device(server = null)
        assertThrows(CoreFailure::class.java) { runBlocking { offline.repository.sendCode("a@example.com") } }
        assertNull(offline.state().user)

        val device = Device()
        device.signIn("buyer@example.com")
        val repository = device.repository
        val products = repository.androidProducts()
        val year = products.first { it.id == "iplan.pro.year" }
        val userId = device.state().user!!.userId
        val order = repository.alipayOrder(userId, year)!!
        assertEquals("pending", order.state)
        // Looking up by order id without a product, or passing only the user, returns the same
        // pending order.
        assertEquals("pending", repository.alipayOrder(userId, null, order.id)!!.state)
        assertEquals(order.id, repository.alipayOrder(userId)!!.id)
        // Raising promoPriceFen above payablePriceFen changes the offer, and the server rejects it
        // with a 409 offer_changed.
        val changed = assertThrows(CoreFailure::class.java) { runBlocking { repository.alipayOrder(userId, year.copy(promoPriceFen = year.payablePriceFen + 1)) } }
        assertTrue(changed.message!!.endsWith("(offer_changed, HTTP 409)"))
        repository.refreshMembership()
        assertFalse(device.state().membership!!.active)

        val feedback = FeedbackSubmission(UUID.randomUUID().toString(), "同步很好用", null, "android", "Google", "Pixel", "15", "1.0", "1", "zh-CN")
        repository.submitFeedback(feedback, userId)
        // Reads the server's data file directly to confirm the feedback row carries the signed-in
        // user's id.
        val stored = repository.cloudJson.parseToJsonElement(File(StandInCloud.data, "cloud-data.json").readText()).jsonObject.getValue("feedback").jsonArray.map { it.jsonObject }
        assertEquals(userId, stored.single { it.getValue("submissionId").jsonPrimitive.content == feedback.submissionId }.getValue("userId").jsonPrimitive.content)
        listOf(offline, device).forEach { it.repository.stopCloud() }
    }
}
