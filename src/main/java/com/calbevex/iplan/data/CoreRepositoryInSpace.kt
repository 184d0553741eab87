package com.calbevex.iplan.data

// 切换上下文后以仓库为接收者执行操作。
internal suspend fun <T> CoreRepository.inSpace(operation: suspend CoreRepository.() -> T): T =
    io { operation() }
