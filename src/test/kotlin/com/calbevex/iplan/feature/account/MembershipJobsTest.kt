/*
 * Drives MembershipScreen and the start-up pre-load against the local cloud server through
 * AccountStore, in a tall window. Each test uses a fresh random address, so it starts as a new
 * account on the shared server. paywall marks the cloud as foreground and then sets content whose
 * branch follows prewarm. Because prewarm is Compose state, flipping it swaps the pre-load for the
 * screen inside the same composition.
 */
package com.calbevex.iplan.feature.account

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.data.AndroidProduct
import com.calbevex.iplan.data.CoreRepository
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The membership jobs: plans, an Alipay order that stays unpaid on the stand-in, its status, the start-up pre-load. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class MembershipJobsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = AccountStore()
    private val store = app.store
    private val email = "m${UUID.randomUUID().toString().take(8)}@example.com"

    @After
    fun clear() = app.clear()

    /**
     * Goes through AccountStore.await, so the looper and Compose are driven while the text is
     * looked for.
     */
    private fun waitFor(text: String) = app.await("\"$text\"", compose) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    private var prewarm by mutableStateOf(false)

    private fun paywall() {
        store.cloudForeground(true)
        compose.setContent {
            app.Host {
                if (prewarm) PrewarmMembershipAtStartup(store, homeReady = true)
                else MembershipScreen(onBack = { app.opened += "back" }, onAccount = { app.opened += "account" })
            }
        }
    }

    @Test
    fun showsThePlansAndBuysWithAlipayButTheOrderStaysUnpaid() {
        app.signIn(email)
        paywall()
        waitFor("年度会员")
        waitFor("永久会员")
        tap("立即开通")
        // PayTask cannot reach Alipay here; the order is polled and the stand-in keeps it unpaid.
        app.await("the payment outcome", compose, Duration.ofMillis(500)) { // the order is polled 1.5 s apart
            listOf("订单尚未支付完成", "未能确认支付结果，请刷新", "支付未成功，请刷新后重试").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        // The user's latest order is read straight from the repository, and the test expects one
        // to exist after the tap.
        val order = runBlocking { store.repository.alipayOrder(store.cloudState.user!!.userId) }!!
        assertEquals("pending", order.state)
        assertFalse(store.cloudState.membership!!.active)
    }

    @Test
    fun aGuestIsSentToTheAccountPageToBuy() {
        // There is no signIn here, so the user is a guest and buying must go to onAccount.
        paywall()
        waitFor("年度会员")
        tap("立即开通")
        app.await("the account page", compose) { app.opened.isNotEmpty() }
        assertEquals("account", app.opened.last())
    }

    @Test
    fun checksTheStatusOfTheLatestOrder() {
        app.signIn(email)
        val userId = store.cloudState.user!!.userId
        val year: AndroidProduct = runBlocking { store.repository.androidProducts() }.first { it.id == "iplan.pro.year" }
        // The order is created through the repository before the screen opens, so the status check
        // finds it as the latest order.
        runBlocking { store.repository.alipayOrder(userId, year) }
        paywall()
        tap("查看订单")
        waitFor("订单尚未支付完成")
        tap("刷新")
        waitFor("订单尚未支付完成")
    }

    @Test
    fun preloadsTheCatalogueAtStartUp() {
        prewarm = true
        paywall()
        // The cache is private to the repository; the test reads it to see the pre-load land.
        val cache = CoreRepository::class.java.getDeclaredField("androidProductCache").apply { isAccessible = true }
        app.await("the pre-loaded catalogue", compose) { cache.get(store.repository) != null }
        // Flipping prewarm recomposes into MembershipScreen, which must then show the plans.
        prewarm = false
        waitFor("年度会员")
    }
}
