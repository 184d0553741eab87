package com.calbevex.iplan.data

import kotlin.jvm.internal.Ref

// Block run by LocalDataStore.writeTracked: runs the operation on the repository and keeps its result.
internal fun writeTrackedStep(
    result: Ref.ObjectRef<String>,
    operation: suspend (CoreRepository) -> String
): suspend (CoreRepository) -> Unit = { repository ->
    result.element = operation(repository)
}
