package com.calbevex.iplan.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 切换上下文后以仓库为接收者执行操作。
internal suspend fun <T> CoreRepository.onIo(operation: suspend CoreRepository.() -> T): T =
    withContext(Dispatchers.IO) { operation() }
