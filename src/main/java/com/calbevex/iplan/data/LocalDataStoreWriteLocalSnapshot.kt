package com.calbevex.iplan.data

import kotlinx.coroutines.CoroutineScope

// Block run by LocalDataStore.writeLocal: takes a full snapshot of the repository.
internal fun LocalDataStore.writeLocalSnapshot(): suspend CoroutineScope.() -> Any? = {
    repository.snapshot(true)
}
