/*
 * Pairs a LocalEntity with its previous and current unsigned revision numbers.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses the snake_case property names as the serialized keys.
 */
@Serializable
data class TaskCompletionResult (
    val task: LocalEntity,
    val previous_revision: ULong,
    val revision: ULong
)
