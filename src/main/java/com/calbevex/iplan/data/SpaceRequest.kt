/*
 * Coroutine context element carrying an id, read back in coroutines running with it via
 * coroutineContext[SpaceRequest].
 */
package com.calbevex.iplan.data

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class SpaceRequest(
    val id: String,
) : AbstractCoroutineContextElement(SpaceRequest) {
    companion object Key : CoroutineContext.Key<SpaceRequest>
}
