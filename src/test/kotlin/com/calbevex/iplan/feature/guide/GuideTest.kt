/*
 * Checks the guide and tutorial screens without a network. UserGuideScreen's WebView must load the
 * appassets home URL, and its WebViewClient, called directly with hand-made requests, must answer
 * with the packaged asset bytes or a 404. The tutorial tests check that progress marked by one
 * VideoTutorialProgress is seen by another, that a catalogue entry opens its description, and that
 * every tutorial's video and cover resources exist.
 */
package com.calbevex.iplan.feature.guide

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The user guide (WebView over assets/UserGuideHTML) and the video tutorial catalogue. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class GuideTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A minimal main-frame GET with no headers and no gesture, enough to call
     * shouldInterceptRequest without a real page load.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Depth-first search of the view tree for the first WebView, or null when there is none.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    @Test
    fun userGuideAnswersItsPagesFromAssets() {
        compose.setContent { UserGuideScreen {} }
        compose.waitForIdle()
        val webView = checkNotNull(find(compose.activity.window.decorView))
        val home = "https://appassets.androidplatform.net/UserGuideHTML/index.html"
        // Robolectric's shadow records the last URL passed to loadUrl, so no page is actually
        // fetched.
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        val page = client.shouldInterceptRequest(webView, request(home))!!
        assertEquals("text/html", page.mimeType)
        val expected = compose.activity.assets.open("UserGuideHTML/index.html").use { it.readBytes() }
        // The intercepted response must carry the asset's bytes unchanged.
        assertTrue(expected.contentEquals(page.data.readBytes()))
        // A path out of the guide folder is refused.
        assertEquals(404, client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/UserGuideHTML/%2E%2E/x"))!!.statusCode)
    }

    @Test
    fun catalogueShowsKeptProgressAndOpensATutorial() {
        // A tutorial watched in an earlier session (its player called markWatched).
        VideoTutorialProgress(compose.activity).markWatched(videoTutorials.first { it.id == "checkbox" })
        // A separate VideoTutorialProgress instance must still see the earlier mark.
        compose.setContent { VideoTutorialCatalogScreen(VideoTutorialProgress(compose.activity)) {} }
        compose.onNodeWithText("已观看").assertExists()
        // Opening an entry must show its description text.
        compose.onNodeWithText("完成任务").performClick()
        compose.onNodeWithText("点击任务前的方框即可完成任务。").assertExists()
    }

    @Test
    fun everyTutorialOpensItsVideoAndCoverAsThePlayerAndCatalogueDo() {
        val resources = compose.activity.resources
        for (tutorial in videoTutorials) {
            // VideoTutorialPlayer hands MediaPlayer the raw video's descriptor.
            resources.openRawResourceFd(tutorial.video).use { assertTrue(tutorial.id, it.length > 0) }
            // The tutorial id as assertion message names the failing tutorial.
            assertTrue(tutorial.id, resources.getDrawable(tutorial.cover, null).intrinsicWidth > 0)
        }
        compose.setContent { androidx.compose.material3.Text(VideoTutorialProgress(compose.activity).countsLabel()) }
        // Nothing is marked in this test, so the label counts zero watched and every tutorial
        // unwatched.
        compose.onNodeWithText("已看 0 · 未看 ${videoTutorials.size}").assertExists()
    }
}
