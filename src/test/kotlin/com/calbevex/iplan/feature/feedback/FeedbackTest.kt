/*
 * Sends one feedback message through FeedbackScreen and checks that it reaches StandInCloud's data
 * file. The server URL file is written into filesDir before the store and FeedbackViewModel are
 * created, the store's space must be open before the screen is composed, and the store reaches the
 * screen through LocalDataStoreOwner.
 */
package com.calbevex.iplan.feature.feedback

import android.app.Application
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
import com.calbevex.iplan.data.await
import com.calbevex.iplan.feature.account.StandInCloud
import java.io.File
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Feedback goes through the real store and native cloud to the stand-in cloud server (stubs/cloud, StandInCloud). */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class FeedbackTest {
    @get:Rule val compose = createComposeRule()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Owns both view models; stop() clears them after the test.
     */
    private val viewModels = ViewModelStore()

    @After fun stop() = viewModels.clear()

    @Test
    fun sendsFeedbackToTheCloud() {
        File(application.filesDir, "cloud-server.txt").writeText(StandInCloud.url)
        val factory = ViewModelProvider.AndroidViewModelFactory(application)
        val store = ViewModelProvider(viewModels, factory)[LocalDataStore::class.java]
        val model = ViewModelProvider(viewModels, factory)[FeedbackViewModel::class.java]
        store.await("open") { store.snapshot.spaceId.isNotEmpty() && !store.loading }

        compose.setContent { CompositionLocalProvider(LocalDataStoreOwner provides store) { FeedbackScreen({}, model) } }
        compose.onNodeWithText("请描述你遇到的问题或建议").performTextInput("日历页希望能显示农历")
        // Scrolls the send button into view before clicking it.
        compose.onNodeWithText("发送").performScrollTo().performClick()
        // error(it) throws as soon as the model reports an error, so a failed send ends the wait
        // with that message instead of a timeout.
        store.await("sent") { model.sent || model.error?.let { error(it) } ?: false }
        assertNull(model.error)
        // The text must appear in the server's saved data, not only in the model's sent flag.
        assertTrue(File(StandInCloud.data, "cloud-data.json").readText().contains("日历页希望能显示农历"))
    }
}
