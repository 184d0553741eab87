/*
 * Times a task write in stages from construction and logs each stage, the total and the
 * unclassified remainder. Stages come from measure, which wraps a block, or from record, which
 * takes an explicit start time.
 */
package com.calbevex.iplan.data

import android.os.SystemClock
import android.util.Log
import java.util.Locale

internal class TaskWriteTiming {
    private val started = SystemClock.elapsedRealtimeNanos()
    private val stages = mutableListOf<Pair<String, Long>>()

    fun record(stage: String, startedAt: Long?) {
        // A null start records nothing.
        if (startedAt == null) return
        stages.add(stage to (SystemClock.elapsedRealtimeNanos() - startedAt))
    }

    inline fun <T> measure(stage: String, operation: () -> T): T {
        val start = SystemClock.elapsedRealtimeNanos()
        return try {
            operation()
        } finally {
            // Recorded in finally, so a stage that throws is still timed.
            record(stage, start)
        }
    }

    private fun logMillis(nanos: Long): String {
        // For example, 1_500_000 ns prints "1.500ms".
        return String.format(java.util.Locale.ROOT, "%.3fms", nanos / 1_000_000.0)
    }

    fun log() {
        val total = SystemClock.elapsedRealtimeNanos() - started
        val classified = stages.sumOf { it.second }
        // Clamped because stages can overlap, so their sum can exceed the total.
        val other = (total - classified).coerceAtLeast(0L)
        val details = stages.joinToString(separator = "") { (stage, nanos) ->
            "｜${stage}=${logMillis(nanos)}"
        }
        Log.d(
            LocalWriteLogTag,
            "任务勾选｜Android 仓库｜合计=${logMillis(total)}$details｜未归类=${logMillis(other)}"
        )
    }
}
