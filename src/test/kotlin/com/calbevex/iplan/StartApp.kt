package com.calbevex.iplan

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app in its host (Robolectric) with the stand-in servers of stubs/ running,
 * lets it settle, prints the texts on the screen and saves a screenshot. The name does not match the
 * test patterns, so `mvn test` skips it; `mvn -B test -Pstart` (README.md, "Start") runs only this.
 * -Dstart.screenshot=<file> names the PNG (default target/start-screen.png under app/).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A stand-in server: its source under stubs/, the file in the app's files dir that points the
     * app at it, and its arguments after the port (given a fresh data directory).
     */
    private class StandIn(val source: String, val addressFile: String, val args: (File) -> List<String>)

    private val standIns = listOf(
        StandIn("stubs/cloud/CloudServer.java", "cloud-server.txt") { listOf(it.path) },
        StandIn("stubs/holidays/HolidayServer.java", "holiday-server.txt") { emptyList() },
        // Offers a release 1.0.1 (versionCode 3); its file is a placeholder, as no signed build exists here.
        StandIn("stubs/update/UpdateServer.java", "update-server.txt") {
            listOf(File(it, "iplan-release.apk").apply { writeText("iPlan 1.0.1") }.path, "3", "1.0.1")
        },
    )

    @Test
    fun start() {
        val filesDir = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
        val servers = standIns.map { standIn ->
            val source = listOf("../${standIn.source}", standIn.source).map(::File).first(File::exists)
            val data = Files.createTempDirectory("stand-in").toFile()
            val log = File(data, "console.txt")
            val command = listOf(File(System.getProperty("java.home"), "bin/java").path, source.path, "0") + standIn.args(data)
            val process = ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(log).start()
            val url = waitFor { log.takeIf(File::exists)?.readLines()?.firstOrNull { it.startsWith("listening on ") }?.removePrefix("listening on ") }
            File(filesDir, standIn.addressFile).writeText(url)
            println("[start] ${standIn.source} at $url")
            process
        }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // Settled: the same texts on two looks a second apart, after the splash is gone.
                var last = emptyList<String>()
                val end = System.currentTimeMillis() + 60_000
                while (System.currentTimeMillis() < end) {
                    compose.waitForIdle()
                    Thread.sleep(1_000)
                    val texts = texts()
                    if (texts.isNotEmpty() && texts == last) break
                    last = texts
                }
                println("[start] texts on the screen:")
                last.forEach { println("[start]   $it") }
                val file = File(System.getProperty("start.screenshot") ?: "target/start-screen.png").absoluteFile
                scenario.onActivity { activity -> file.writeBitmap(activity.window) }
                println("[start] screenshot: $file")
            }
        } finally {
            servers.forEach(Process::destroy)
        }
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        // Only what lies inside the window: a closed drawer is composed beside it.
        fun walk(node: SemanticsNode, width: Float) {
            if (node.boundsInWindow.let { it.left >= 0 && it.right <= width && it.width > 0 && it.height > 0 }) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            }
            node.children.forEach { walk(it, width) }
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, it.boundsInWindow.right) }
        return out
    }

    /** PixelCopy under Robolectric's native graphics (captureToImage waits for a frame that never comes). */
    private fun File.writeBitmap(window: android.view.Window) {
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        parentFile?.mkdirs()
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun <T : Any> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
