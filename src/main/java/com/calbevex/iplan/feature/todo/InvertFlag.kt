/*
 * A suspending helper that returns the negation of the given completion flag.
 */
package com.calbevex.iplan.feature.todo

internal suspend fun InvertCompletionFlag(current: Boolean): Boolean = !current
