/*
 * Wraps a cause exception and copies its message, giving a distinct catchable type.
 */
package com.calbevex.iplan.data

class StaleTaskOrderException(
    cause: Exception,
) : Exception(cause.message, cause)
