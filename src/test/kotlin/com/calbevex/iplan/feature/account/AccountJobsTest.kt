/*
 * Runs account and sync flows end to end through Compose screens hosted by AccountStore, whose
 * store talks to StandInCloud. Each test signs up a random email so its account is distinct from
 * other tests' accounts, and AccountStore.clear runs after every test. Screen steps wait for their
 * text before tapping, because store and cloud work finish asynchronously, and store state is
 * polled with app.await. OtherDevice(email) acts as a second client on the same account: it makes
 * remote edits and reads back what reached the cloud.
 */
package com.calbevex.iplan.feature.account

import android.content.pm.ApplicationInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.SidebarSyncStatus
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The account and sync jobs through the screens, the app's LocalDataStore, the native core and the stand-in cloud. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountJobsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = AccountStore()
    private val store = app.store
    /**
     * Eight characters of a random UUID give each test its own account.
     */
    private val email = "u${UUID.randomUUID().toString().take(8)}@example.com"

    @After
    fun clear() = app.clear()

    /**
     * substring = true lets labels that embed the text match, such as a status ending in 前已同步.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = app.await("\"$text\"", compose) { shows(text) }
    /**
     * Waiting first keeps the click from running before an asynchronous change has put the text on
     * screen; onNodeWithText then needs exactly one match.
     */
    private fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun account() = compose.setContent { app.Host { AccountScreen(app.actions()) } }

    /**
     * Marking the user paid in StandInCloud is not seen locally until the membership refresh.
     */
    private fun signInPaid() {
        app.signIn(email)
        StandInCloud.setPaid(store.cloudState.user!!.userId)
        app.account { it.refreshAccountMembership() }
    }

    @Test
    fun logsInWithAnEmailCodeAndAWrongCodeShowsItsError() {
        account()
        compose.onNode(hasSetTextAction()).performTextInput(email)
        tap("发送验证码")
        waitFor("验证码已发送")
        val code = StandInCloud.code(email)
        // Picks a code certain to differ from the real one, so the first login must fail.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(if (code == "000000") "111111" else "000000")
        tap("登录")
        // Once accountBusy clears, the refusal shows as a store error with no user signed in.
        app.await("the refusal") { !store.accountBusy }
        assertNotNull(store.error)
        assertNull(store.cloudState.user)

        store.dismissError()
        // Replaces the wrong code instead of appending to it.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(code)
        tap("登录")
        app.await("the login", compose) { store.cloudState.user != null && !store.accountBusy }
        assertEquals(email, store.cloudState.user?.email)
        assertFalse(store.cloudState.pending_merge) // a fresh guest has nothing to merge
        waitFor("Free")
        waitFor("云同步需要会员") // unpaid: the sync gate shows
    }

    @Test
    fun guestDataIsMergedIntoTheAccountAfterTheFirstLogin() {
        val task = app.addTask("游客的任务")
        app.signIn(email)
        // The cloud state's text is the assertion message, so a failure shows the whole state.
        assertTrue(store.cloudState.toString(), store.cloudState.pending_merge)
        account()
        waitFor("游客数据")
        tap("归入账号品类并同步")
        app.await("the merge") { !store.cloudState.pending_merge && !store.loading }
        // After the merge the space belongs to the signed-in user, and the guest task keeps its id
        // and title.
        assertEquals(store.cloudState.user!!.userId, store.cloudState.space.owner)
        assertEquals("游客的任务", store.snapshot.tasks.single { it.id == task.id }.title)
    }

    @Test
    fun syncNowShowsTheStatusAndUploadsPendingRecords() {
        signInPaid()
        val task = app.addTask("要同步的任务")
        account()
        tap("数据同步")
        waitFor("同步详情")
        // The upload counts as finished when nothing is pending, a success time exists and the
        // cloud is idle.
        app.await("the upload") { store.cloudState.pending_count == 0 && store.cloudState.last_success_at != null && !store.cloudState.busy }
        tap("完成")
        compose.onNodeWithText("尚未同步").assertDoesNotExist()
        // A second client on the same account reads the name, proving the record reached the
        // cloud.
        assertEquals("要同步的任务", OtherDevice(email).name(task.id))
    }

    @Test
    fun resolvesASyncConflictKeepingThisDevice() {
        signInPaid()
        val task = app.addTask("原名")
        app.account { it.requestSync() }
        val other = OtherDevice(email)
        // Both sides rename the synced task before the next sync, so that sync finds a conflict.
        other.rename(task.id, "另一台")
        app.rename(task, "本机")
        app.account { it.requestSync() }
        app.await("the conflict") { store.cloudState.conflicts.isNotEmpty() }

        var key by mutableStateOf<String?>(null)
        var page by mutableStateOf(PageId.Account)
        // app.actions() records openings as strings in app.opened, so the test switches page and
        // key itself.
        compose.setContent { app.Host { if (page == PageId.Account) AccountScreen(app.actions()) else SyncConflictScreen(key, app.actions()) } }
        tap("1 项冲突待处理")
        assertEquals("page:Conflicts", app.opened.last())
        page = PageId.Conflicts
        tap("本机")
        // The conflict key is whatever follows entity:ConflictDetail: in the last recorded
        // opening.
        key = app.opened.last().substringAfter("entity:ConflictDetail:")
        waitFor("另一台")
        tap("保留本机并再次同步")
        // Resolution is done when the screen went back, no conflicts remain and the cloud is idle.
        app.await("the resolution") { app.opened.last() == "back" && store.cloudState.conflicts.isEmpty() && !store.cloudState.busy }
        other.cloud.requestSync()
        // After syncing again, the other device must see this device's name.
        assertEquals("本机", other.name(task.id))
    }

    @Test
    fun refreshesTheMembership() {
        app.signIn(email)
        account()
        waitFor("Free")
        StandInCloud.setPaid(store.cloudState.user!!.userId)
        // Only the cloud knows the user is paid; the screen shows Pro after 刷新 refetches
        // membership.
        compose.onNodeWithContentDescription("刷新").performClick()
        waitFor("Pro · 永久")
        assertTrue(store.cloudState.membership!!.active)
    }

    @Test
    fun switchesTheDataSpaceInADebugBuild() {
        app.application.applicationInfo.flags = app.application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        app.signIn(email)
        val accountSpace = store.cloudState.space.id
        account()
        tap("数据空间")
        waitFor("离线")
        // The first match is tapped because 离线 may appear more than once.
        compose.onAllNodesWithText("离线")[0].performClick()
        app.await("the switch") { store.cloudState.space.id != accountSpace && !store.loading }
        assertEquals("guest", store.snapshot.spaceId)
    }

    @Test
    fun loadsTheNewSpaceWhenItChangesDuringAWriteThatFails() {
        app.signIn(email)
        app.await("a writable store") { !store.busy && !store.loading }
        // The write logs out, stays busy until the snapshot loses its space id, then throws; the
        // store must still load the guest space afterwards.
        store.write { repository ->
            repository.logout()
            // The store's cloud poll sees the guest space while this write is still busy.
            while (store.snapshot.spaceId.isNotEmpty()) delay(100)
            error("写入失败")
        }
        // Polls once a second, leaving the store time to reload after the failed write.
        app.await("the guest space", step = Duration.ofSeconds(1)) { store.snapshot.spaceId == "guest" }
    }

    @Test
    fun logsOut() {
        app.signIn(email)
        account()
        tap("退出登录")
        waitFor("退出登录？")
        tap("退出")
        app.await("the logout") { store.cloudState.user == null }
        waitFor("发送验证码")
        // Logging out returns the cloud state to the guest space.
        assertEquals("guest", store.cloudState.space.id)
    }

    @Test
    fun syncsInTheBackgroundAndTheSidebarShowsIt() {
        signInPaid()
        val task = app.addTask("原名")
        app.account { it.requestSync() }
        OtherDevice(email).rename(task.id, "别处改的")
        compose.setContent { app.Host { SidebarSyncStatus(store) {} } }
        // No requestSync follows the remote rename, so the update must come from background sync
        // after this network signal.
        store.cloudNetworkAvailable()
        app.await("the change from the other device", compose, Duration.ofSeconds(1)) { store.tasks.singleOrNull { it.id == task.id }?.title == "别处改的" }
        waitFor("前已同步")
        assertTrue(store.cloudState.last_success_at != null)
    }
}
