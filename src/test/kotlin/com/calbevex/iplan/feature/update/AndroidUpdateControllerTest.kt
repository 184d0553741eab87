/*
 * Runs the update controller through a whole update against a real server process and
 * Robolectric's package manager. Before each test, start launches the server source file in a
 * separate JVM with the arguments 0, the path of a 4096-byte random release, 7 and 1.7.0. It waits
 * for the server's "listening on" line, writes that URL into filesDir, and gives the installed app
 * and the expected archive path one shared signer. Each test takes the controller from a
 * ViewModelStore, calls onForeground and polls for a candidate, then drives startDownload and
 * install. Polling goes through await, which idles the main looper between checks.
 */
package com.calbevex.iplan.feature.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.stubs.DownloadingShadowDownloadManager
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * The in-app update against the stand-in update server (stubs/update/UpdateServer.java) on a free
 * loopback port, named in <filesDir>/update-server.txt. Downloads go through the
 * DownloadingShadowDownloadManager stand-in; the package manager is told what the release archive
 * holds (package, version, signer), as the host would read it from a real APK.
 */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], shadows = [DownloadingShadowDownloadManager::class])
class AndroidUpdateControllerTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val viewModels = ViewModelStore()
    /**
     * Holds the release file and the server's console log; stop deletes it after each test.
     */
    private val releaseDir: File = Files.createTempDirectory("release").toFile()
    /**
     * The checksum test rewrites these 4096 bytes with new ones of the same length.
     */
    private val release = File(releaseDir, "iplan.apk").apply { writeBytes(Random.nextBytes(4096)) }
    private lateinit var server: Process

    @Before
    fun start() {
        // Takes the first of the two paths that exists; first() throws NoSuchElementException when
        // neither does.
        val source = listOf("../stubs/update/UpdateServer.java", "stubs/update/UpdateServer.java").map(::File).first { it.exists() }
        val log = File(releaseDir, "console.txt")
        // Starts the same JDK that runs the test, with stdout and stderr merged into console.txt,
        // which is where the URL is read from.
        server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, source.path, "0", release.path, "7", "1.7.0")
            .redirectErrorStream(true).redirectOutput(log).start()
        // takeIf(File::exists) returns null until the process has created the log, so polling goes
        // on rather than throwing.
        val url = await("server") { log.takeIf(File::exists)?.readLines()?.firstOrNull { it.startsWith("listening on ") }?.removePrefix("listening on ") }
        File(application.filesDir, "update-server.txt").writeText(url)
        // The installed app and the archive are signed by the same key.
        val signer = Signature("308201a2".repeat(8))
        val pm = shadowOf(application.packageManager)
        // Gives the installed package the same signer as the archive registered below.
        pm.getInternalMutablePackageInfo(application.packageName).signingInfo = signing(signer)
        // setPackageArchiveInfo is keyed on this absolute path, which is the file name the
        // checksum test later expects to be absent.
        pm.setPackageArchiveInfo(
            File(application.getExternalFilesDir("Download"), "iplan-update-7.apk").absolutePath,
            PackageInfo().apply { packageName = application.packageName; longVersionCode = 7; signingInfo = signing(signer) },
        )
        pm.setCanRequestPackageInstalls(true)
    }

    @After
    fun stop() {
        // Calls onCleared on the controller the tests created through viewModels.
        viewModels.clear()
        server.destroy()
        releaseDir.deleteRecursively()
    }

    /**
     * Shadow.newInstanceOf creates the SigningInfo without a constructor, and its shadow then
     * reports the one signer.
     */
    private fun signing(signer: Signature) = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(signer)) }

    /**
     * Polls until value() is non-null. Each try first runs the tasks queued on the main looper, so
     * posted state changes can land. Tries are 20 ms apart, and check throws IllegalStateException
     * "timed out: what" after 60 seconds.
     */
    private fun <T : Any> await(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            Thread.sleep(20)
        }
    }

    private fun controllerWithCandidate(): Pair<AndroidUpdateController, LatestAndroidRelease> {
        // For a given class, ViewModelProvider over this store returns the same instance within
        // one test.
        val controller = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(application))[AndroidUpdateController::class.java]
        controller.onForeground()
        return controller to await("the latest release") { controller.candidate }
    }

    @Test
    fun downloadsVerifiesAndHandsTheReleaseToTheInstaller() {
        val (controller, candidate) = controllerWithCandidate()
        // Matches the 7 passed to the server in start.
        assertEquals(7L, candidate.versionCode)
        assertEquals(release.length(), candidate.sizeBytes)
        controller.startDownload(candidate)
        // takeIf yields null for every state but Ready, so polling continues through intermediate
        // states.
        await("verified download") { controller.downloadState.takeIf { it == DownloadUpdateState.Ready } }

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        controller.install(activity)
        // nextStartedActivity returns and removes the next intent the shadow activity recorded.
        val intent = await("installer intent") { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertFalse(controller.installError)
    }

    @Test
    fun refusesAReleaseNoNewerThanTheInstalledApp() {
        val (controller, candidate) = controllerWithCandidate()
        // Raises the installed version code to the candidate's own 7 after the candidate was
        // found.
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).longVersionCode = 7
        controller.startDownload(candidate)
        // Checked without await, so the refusal must be visible as soon as startDownload returns.
        assertNull(controller.visibleDownload)
    }

    @Test
    fun refusesAReleaseWhoseChecksumDoesNotMatch() {
        val (controller, candidate) = controllerWithCandidate()
        // The file on the server changes after the release was offered: same size, other bytes.
        release.writeBytes(Random.nextBytes(4096))
        controller.startDownload(candidate)
        await("refused download") { controller.downloadState.takeIf { it == DownloadUpdateState.Invalid } }
        // No file is left at the path the package manager was told about.
        assertFalse(File(application.getExternalFilesDir("Download"), "iplan-update-7.apk").exists())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        controller.install(activity)
        // After a refused download, install starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
