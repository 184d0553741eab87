package com.calbevex.iplan.feature.feedback

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Feedback goes through the real store and native cloud to the stand-in cloud server (stubs/cloud). */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class FeedbackTest {
    @get:Rule val compose = createComposeRule()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val viewModels = ViewModelStore()
    private val serverData: File = Files.createTempDirectory("cloud-server").toFile()
    private lateinit var server: Process

    @After fun stop() {
        viewModels.clear()
        server.destroy()
        serverData.deleteRecursively()
    }

    private fun <T : Any> await(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun sendsFeedbackToTheCloud() {
        val source = listOf("../stubs/cloud/CloudServer.java", "stubs/cloud/CloudServer.java").map(::File).first { it.exists() }
        val log = File(serverData, "console.txt")
        server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, source.path, "0", serverData.path)
            .redirectErrorStream(true).redirectOutput(log).start()
        val url = await("server") { log.takeIf(File::exists)?.readLines()?.firstOrNull { it.startsWith("listening on ") }?.removePrefix("listening on ") }
        File(application.filesDir, "cloud-server.txt").writeText(url)
        val factory = ViewModelProvider.AndroidViewModelFactory(application)
        val store = ViewModelProvider(viewModels, factory)[LocalDataStore::class.java]
        val model = ViewModelProvider(viewModels, factory)[FeedbackViewModel::class.java]
        await("open") { (store.snapshot.spaceId.isNotEmpty() && !store.loading).takeIf { it } }

        compose.setContent { CompositionLocalProvider(LocalDataStoreOwner provides store) { FeedbackScreen({}, model) } }
        compose.onNodeWithText("请描述你遇到的问题或建议").performTextInput("日历页希望能显示农历")
        compose.onNodeWithText("发送").performScrollTo().performClick()
        await("sent") { model.sent.takeIf { it } ?: model.error?.let { error(it) } }
        assertNull(model.error)
        assertTrue(File(serverData, "cloud-data.json").readText().contains("日历页希望能显示农历"))
    }
}
