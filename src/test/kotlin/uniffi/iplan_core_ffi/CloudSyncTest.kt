package uniffi.iplan_core_ffi

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.AlipayOrder
import com.calbevex.iplan.data.CloudState
import com.calbevex.iplan.data.FeedbackSubmission
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files
import java.util.UUID

/**
 * The native cloud against the stand-in server stubs/cloud/CloudServer.java, started here on a free
 * loopback port; each device is a root directory whose cloud-server.txt points at it. Called on
 * CloudService directly, the way CoreRepository calls it.
 */
@RunWith(AndroidJUnit4::class)
class CloudSyncTest {
    companion object {
        private val serverData: File = Files.createTempDirectory("cloud-server").toFile()
        private lateinit var server: Process
        private lateinit var url: String

        @BeforeClass @JvmStatic
        fun startServer() {
            val source = listOf("../stubs/cloud/CloudServer.java", "stubs/cloud/CloudServer.java").map(::File).first { it.exists() }
            val log = File(serverData, "console.txt")
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, source.path, "0", serverData.path)
                .redirectErrorStream(true).redirectOutput(log).start()
            url = waitFor(60_000) { log.takeIf(File::exists)?.readLines()?.firstOrNull { it.startsWith("listening on ") }?.removePrefix("listening on ") }
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.destroy()
            serverData.deleteRecursively()
        }

        fun <T : Any> waitFor(ms: Long, value: () -> T?): T {
            val end = System.currentTimeMillis() + ms
            while (true) {
                value()?.let { return it }
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(50)
            }
        }
    }

    private val json = Json { ignoreUnknownKeys = true }

    private class MemoryCredentials : SecureCredentials {
        val values = mutableMapOf<String, String>()
        override fun load(environment: String) = values[environment]?.takeIf { it.isNotEmpty() }
        override fun save(environment: String, value: String) { values[environment] = value }
    }

    private inner class Device(server: String? = url) {
        val root: File = Files.createTempDirectory("device").toFile().also { root -> server?.let { File(root, "cloud-server.txt").writeText(it) } }
        val credentials = MemoryCredentials()
        var cloud = open()
        fun open() = CloudService.open(root.path, false, "我的计划本", credentials)
        fun state(): CloudState = json.decodeFromString(cloud.snapshot())

        fun signIn(email: String) {
            cloud.sendCode(email)
            assertNotNull(state().challenge)
            cloud.login(code(email))
        }

        fun task(id: String) = obj(cloud.activeCore().get("task", id)).getValue("data").jsonObject
        fun rename(id: String, name: String) =
            cloud.activeCore().update(entity("task", JsonObject(task(id) + ("name" to JsonPrimitive(name)))))
        fun sync(): CloudState = cloud.requestSync().let { state() }
        fun resolve(keepLocal: Boolean) = state().conflicts.single().let {
            cloud.activeCore().resolveSyncConflict(it.entity_type, it.entity_id, it.local_version, it.conflict!!.serverRevision, keepLocal)
        }
    }

    private fun obj(text: String) = json.parseToJsonElement(text).jsonObject
    private fun entity(kind: String, data: JsonObject) = JsonObject(mapOf("kind" to JsonPrimitive(kind), "data" to data)).toString()
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    /** The code the stand-in "mailed" last to this address. */
    private fun code(email: String) = File(serverData, "mail.txt").readLines().last { " to $email:" in it }.substringAfterLast(' ')

    private fun setPaid(userId: String) = File(serverData, "memberships.json").writeText("""{"$userId": {"type": "lifetime", "expiresAt": null}}""")

    @Test
    fun signInMergesGuestDataAndSyncsTwoDevicesWithConflicts() {
        val email = "sync@example.com"
        val a = Device()
        val core = a.cloud.activeCore()
        val inbox = json.parseToJsonElement(core.list("task_list", "{}")).jsonArray[0].jsonObject.getValue("data").jsonObject
        val draft = obj(core.newEntity("task")).getValue("data").jsonObject
        val taskId = obj(core.create(entity("task", JsonObject(draft + mapOf("name" to JsonPrimitive("买牛奶"), "task_list_id" to inbox.getValue("uuid"))))))
            .getValue("data").jsonObject.text("uuid")

        a.cloud.sendCode(email)
        val wrong = if (code(email) == "000000") "111111" else "000000"
        assertThrows(CoreFailure::class.java) { a.cloud.login(wrong) }
        assertNull(a.state().user)
        a.cloud.login(code(email))
        val user = a.state().user!!
        assertEquals(email, user.email)
        assertTrue(a.state().pending_merge)
        a.cloud.completeLogin(true, true)
        val space = a.state().space
        assertEquals(user.userId, space.owner)
        assertEquals("买牛奶", a.task(taskId).text("name"))

        // unpaid: the membership gate holds, the merged guest data waits in the outbox
        assertFalse(a.state().membership!!.active)
        assertFalse(a.sync().sync_membership_active)
        assertEquals("云同步需要会员", a.state().status)
        assertTrue(a.state().pending_count > 0)
        assertThrows(CoreFailure::class.java) { a.cloud.redeemMembership("PRO-2026") }
        setPaid(user.userId)
        a.cloud.refreshMembership()
        assertTrue(a.state().membership!!.active)
        assertEquals(0, a.sync().pending_count)

        val b = Device()
        b.signIn(email)
        assertFalse(b.state().pending_merge)
        assertEquals(space.id, b.state().space.id)
        assertEquals("买牛奶", b.task(taskId).text("name"))

        // both change the task: the second to sync meets a conflict and keeps its own version
        a.rename(taskId, "A 的版本")
        b.rename(taskId, "B 的版本")
        a.sync()
        val conflict = b.sync().conflicts.single()
        assertEquals("B 的版本", conflict.payload!!.text("name"))
        assertEquals("A 的版本", conflict.conflict!!.payload!!.text("name"))
        b.resolve(keepLocal = true)
        assertTrue(b.sync().conflicts.isEmpty())
        a.cloud.networkAvailable() // automatic sync
        waitFor(10_000) { a.task(taskId).text("name").takeIf { it == "B 的版本" } }

        // and again, this time keeping the cloud's version
        a.rename(taskId, "A 再改")
        b.rename(taskId, "B 再改")
        a.sync()
        assertEquals(1, b.sync().conflicts.size)
        b.resolve(keepLocal = false)
        assertEquals("A 再改", b.task(taskId).text("name"))
        assertEquals(0, b.sync().pending_count)

        // the session survives a restart; logging out opens the guest space
        a.cloud.close()
        a.cloud = a.open()
        assertEquals(email, a.state().user?.email)
        assertEquals(space.id, a.state().space.id)
        b.cloud.logout()
        assertNull(b.state().user)
        assertEquals("guest", b.state().space.id)
    }

    @Test
    fun catalogueOrdersStayUnpaidAndFeedbackReachesTheServer() {
        val offline = Device(server = null)
        assertThrows(CoreFailure::class.java) { offline.cloud.sendCode("a@example.com") }
        assertNull(offline.state().user)

        val device = Device()
        val products = json.parseToJsonElement(loadAndroidProducts(false)).jsonArray.map { it.jsonObject }
        assertTrue(products.any { it.text("id") == "iplan.pro.year" })
        device.signIn("buyer@example.com")
        val userId = device.state().user!!.userId
        val year = products.first { it.text("id") == "iplan.pro.year" }
        val quote = """{"productId":"iplan.pro.year","amountFen":${year.text("promoPriceFen")},"duration":${year["duration"]}}"""
        val order = json.decodeFromString<AlipayOrder>(device.cloud.alipayOrder(userId, quote, null))
        assertEquals("pending", order.state)
        assertEquals("pending", json.decodeFromString<AlipayOrder>(device.cloud.alipayOrder(userId, null, order.id)).state)
        assertEquals(order.id, json.decodeFromString<AlipayOrder>(device.cloud.alipayOrder(userId, null, null)).id)
        val changed = assertThrows(CoreFailure::class.java) { device.cloud.alipayOrder(userId, quote.replace("\"amountFen\":", "\"amountFen\":1"), null) }
        assertTrue(changed.message!!.endsWith("(offer_changed, HTTP 409)"))
        device.cloud.refreshMembership()
        assertFalse(device.state().membership!!.active)

        val feedback = FeedbackSubmission(UUID.randomUUID().toString(), "同步很好用", null, "android", "Google", "Pixel", "15", "1.0", "1", "zh-CN")
        device.cloud.submitFeedback(json.encodeToString(FeedbackSubmission.serializer(), feedback), userId)
        val stored = obj(File(serverData, "cloud-data.json").readText()).getValue("feedback").jsonArray.map { it.jsonObject }
        assertEquals(userId, stored.single { it.text("submissionId") == feedback.submissionId }.text("userId"))
    }
}
