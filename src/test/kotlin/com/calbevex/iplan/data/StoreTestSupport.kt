package com.calbevex.iplan.data

import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import org.robolectric.Shadows.shadowOf

/** Runs main-thread work (with [rule], Compose's too) until [done] holds; the store's IO work resumes on the main looper. */
fun LocalDataStore.await(what: String, rule: ComposeContentTestRule? = null, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        rule?.waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; error=$error refreshError=$refreshError" }
        Thread.sleep(10)
    }
}

/** Test code only: the store's cloud state reports a paid membership, also after the store's cloud poll. */
@Suppress("UNCHECKED_CAST")
fun LocalDataStore.becomeMember() = LocalDataStore::class.java.getDeclaredField("cloudState\$delegate").apply { isAccessible = true }.let { field ->
    val state = field.get(this) as MutableState<CloudState>
    field.set(this, object : MutableState<CloudState> by state {
        override var value: CloudState
            get() = state.value.copy(membership = CloudMembership("lifetime", null, true))
            set(value) { state.value = value }
    })
}
