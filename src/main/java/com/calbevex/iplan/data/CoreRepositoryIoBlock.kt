/*
 * Runs a core block under the repository mutex and times each stage when timing is present. The
 * order is: record dispatch, wait for the lock, check any SpaceRequest against the active space,
 * get the core handle, then run the block. Each stage records in a finally block, so failing
 * stages still report.
 */
package com.calbevex.iplan.data

import android.os.SystemClock
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock
import uniffi.iplan_core_ffi.CoreService

// 在仓库锁内校验数据空间、取得 Rust 内核句柄并执行 block，同时记录各阶段耗时。
internal suspend fun <T> CoreRepository.runIoBlock(
    timing: TaskWriteTiming?,
    dispatchStarted: Long?,
    ioFinishedAt: Ref.ObjectRef<Long?>,
    block: (CoreService) -> T,
): T {
    timing?.record(stage = "切换到 IO 线程", startedAt = dispatchStarted)
    val waitStarted = if (timing != null) SystemClock.elapsedRealtimeNanos() else null
    // Set just before the lock is released. The outer finally then times the release and stores
    // the finish time for access, or null when untimed.
    var releaseStarted: Long? = null
    try {
        return mutex.withLock {
            timing?.record(stage = "等待 Android 仓库锁", startedAt = waitStarted)
            try {
                // 协程上下文里的数据空间身份在这里对照当前数据。
                val scopeStarted = if (timing != null) SystemClock.elapsedRealtimeNanos() else null
                try {
                    coroutineContext[SpaceRequest]?.let { request ->
                        check(cloudJson.decodeFromString<CloudState>(cloud().snapshot()).space.id == request.id) {
                            "数据空间已切换，请返回列表重新操作。"
                        }
                    }
                } finally {
                    timing?.record(stage = "校验当前数据空间", startedAt = scopeStarted)
                }
                val service = if (timing != null) {
                    val coreStarted = SystemClock.elapsedRealtimeNanos()
                    try {
                        core()
                    } finally {
                        timing.record(stage = "获取 Rust 内核句柄", startedAt = coreStarted)
                    }
                } else {
                    core()
                }
                block(service)
            } finally {
                releaseStarted = if (timing != null) SystemClock.elapsedRealtimeNanos() else null
            }
        }
    } finally {
        timing?.record(stage = "释放仓库锁并结束 IO 工作", startedAt = releaseStarted)
        ioFinishedAt.element = if (timing != null) SystemClock.elapsedRealtimeNanos() else null
    }
}
