/*
 * Gives each paywall opening a sequence number and a monotonic open time.
 */
package com.calbevex.iplan.feature.account

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger

// 记录一次购买页打开的序号与打开时间。
internal class PaywallOpenTiming {
    private val id: Int = nextId.incrementAndGet()
    private val openedAt: Long = SystemClock.elapsedRealtime()

    fun log(stage: String, details: String = "") {
    }

    private companion object {
        /**
         * Starts at zero, so the first instance gets id 1.
         */
        val nextId = AtomicInteger()
    }
}
