/*
 * Runs two devices signed in to one account to show a note image moving between them over
 * loopback. Device A is marked paid, so its image service reports a port; A then imports an image,
 * saves a note that refers to it, and syncs. Device B signs in and gets its own port but no image
 * file for the reference. An unsigned request and one signed over another path both get 403 from
 * A. Once setImagePeers gives B A's address, B ends up with a file whose bytes equal A's, and B's
 * received revision is above zero.
 */
package uniffi.iplan_core_ffi

import androidkeystore.AndroidKeyStoreProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.AndroidLanDeviceKey
import com.calbevex.iplan.data.CloudSyncTest
import com.calbevex.iplan.data.CloudState
import com.calbevex.iplan.feature.account.StandInCloud
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/**
 * Two devices in one process, each a root with its own CloudService and device key (the app's
 * AndroidLanDeviceKey over the AndroidKeyStore stand-in), signed in to one account on the stand-in
 * cloud: a note image of the first reaches the second over loopback once it knows the peer.
 */
@RunWith(AndroidJUnit4::class)
class LanImagesTest {
    /**
     * ignoreUnknownKeys lets CloudState decode from snapshot JSON that has fields the class lacks.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private inner class Device(name: String) {
        /**
         * cloud-server.txt is written into the fresh root before CloudService.open reads the root.
         */
        val root: File = Files.createTempDirectory("device").toFile().also { File(it, "cloud-server.txt").writeText(StandInCloud.url) }
        val images = File(root, "no-backup/image-resources")
        /**
         * Credentials live only in this object; load gives null until save has stored a non-empty
         * value.
         */
        val cloud = CloudService.open(root.path, false, "我的计划本", object : SecureCredentials {
            var value: String? = null
            override fun load(environment: String) = value?.takeIf { it.isNotEmpty() }
            override fun save(environment: String, value: String) { this.value = value }
        }).also { it.configureImages(images.path, AndroidLanDeviceKey(name)) }
        fun state(): CloudState = json.decodeFromString(cloud.snapshot())
        fun signIn(email: String) {
            cloud.sendCode(email)
            cloud.login(StandInCloud.code(email))
        }
    }

    /**
     * Returns only the status code; each entry of headers becomes a request property, and no body
     * is read.
     */
    private fun get(url: String, headers: Map<String, String> = emptyMap()) =
        (URL(url).openConnection() as HttpURLConnection).run { headers.forEach(::setRequestProperty); responseCode }

    @Test
    fun noteImageTravelsToTheOtherDeviceAndUnsignedRequestsAreRefused() {
        AndroidKeyStoreProvider.install()
        val email = "lan@example.com"
        val a = Device("a")
        a.signIn(email)
        // Read right after sign-in, before the account is marked paid.
        assertNull(a.state().images.port) // unpaid: no image service
        StandInCloud.setPaid(a.state().user!!.userId)
        a.cloud.refreshMembership()
        a.cloud.requestSync()
        // Polls up to 10 seconds until the snapshot reports a port.
        val aPort = CloudSyncTest.waitFor(10_000) { a.state().images.port }

        val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 7, 8, 9)
        val picked = File(a.root, "picked.tmp").apply { writeBytes(bytes) }
        val core = a.cloud.activeCore()
        // The returned reference serves both as the runs' resourceId and as the image URL path.
        val reference = core.importNoteImage(picked.path, "image/png", "A")
        val note = json.parseToJsonElement(core.newEntity("note")).jsonObject.getValue("data").toString()
        // One object-replacement character at location 0, of length 1, carries the image
        // reference.
        val document = """{"version":2,"string":"\uFFFC\n","runs":[{"location":0,"length":1,"resourceId":"$reference"}]}"""
        core.saveNoteEditorDocument(note, true, """{"latest_id":null,"is_auto_save":false,"paper_changed":false}""", document, "", "2024-04-01")
        a.cloud.requestSync()

        val b = Device("b")
        b.signIn(email)
        val bPort = CloudSyncTest.waitFor(10_000) { b.state().images.port }
        val space = b.state().space.id
        // B has no local file yet, having been given no peer.
        assertNull(b.cloud.activeCore().noteImagePath(reference))

        // without a signature, or with B's certificate but a signature of another request: refused
        val image = "http://127.0.0.1:$aPort/images/$reference"
        assertEquals(403, get(image))
        // The credential file in B's images directory is named after the space id; it holds the
        // certificate and scope used below.
        val credential = json.parseToJsonElement(File(b.images, "$space.json").readText()).jsonObject
        val time = System.currentTimeMillis() / 1000
        val scope = credential.getValue("scope").jsonPrimitive.content
        // Made with B's own key, current time and scope, but over /images/other.png, so it does
        // not cover the requested path.
        val forged = AndroidLanDeviceKey("b").sign("GET /images/other.png\n$time\n$scope".toByteArray())
        val headers = mapOf("X-Iplan-Certificate" to credential.getValue("certificate").jsonPrimitive.content,
            "X-Iplan-Time" to "$time", "X-Iplan-Signature" to forged.joinToString("") { "%02x".format(it) })
        assertEquals(403, get(image, headers))

        b.cloud.setImagePeers(bPort.toUShort(), listOf("127.0.0.1:$aPort"))
        val path = CloudSyncTest.waitFor(10_000) { b.cloud.activeCore().noteImagePath(reference) }
        assertArrayEquals(bytes, File(path).readBytes())
        assertTrue(b.state().images.received_revision > 0u)
        a.cloud.close()
        b.cloud.close()
    }
}
