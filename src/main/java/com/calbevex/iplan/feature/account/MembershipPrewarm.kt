/*
 * Fetches the Android product catalogue once the home screen is ready and the app is in the
 * foreground. A remembered flag is set only after a successful fetch, so later restarts skip it
 * and failures allow a retry.
 */
package com.calbevex.iplan.feature.account

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import com.calbevex.iplan.data.LocalDataStore
import java.util.concurrent.CancellationException

// 启动时在首页就绪后预热一次会员套餐目录。
@Composable
fun PrewarmMembershipAtStartup(store: LocalDataStore, homeReady: Boolean) {
    // 仅在 App 位于前台时预热。
    val foreground = store.isAppInForeground
    // Keyed on store, so passing a different store resets the flag to false.
    val catalogWarmed = remember(store) { mutableStateOf(false) }
    // A change to either key cancels any running fetch and starts the effect again.
    LaunchedEffect(homeReady, foreground) {
        if (!homeReady || !foreground || catalogWarmed.value) return@LaunchedEffect
        // 先等待两帧，避免阻塞首帧。
        repeat(2) { withFrameNanos { } }
        val startedAt = SystemClock.elapsedRealtime()
        try {
            store.repository.androidProducts()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a key change stops this run instead of being swallowed
            // below.
            throw cancelled
        } catch (e: Exception) {
            // 预热失败时忽略，不标记为已预热。
            return@LaunchedEffect
        }
        // Reached only on success, so an ignored failure lets the next key change try again.
        catalogWarmed.value = true
    }
}
