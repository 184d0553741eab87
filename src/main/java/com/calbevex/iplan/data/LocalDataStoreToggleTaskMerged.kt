/*
 * Merges a completion result into the snapshot through applyingTaskCompletion, which may return
 * null.
 */
package com.calbevex.iplan.data

internal fun CoreSnapshot.toggleTaskMerged(result: TaskCompletionResult): CoreSnapshot? =
    applyingTaskCompletion(result)
