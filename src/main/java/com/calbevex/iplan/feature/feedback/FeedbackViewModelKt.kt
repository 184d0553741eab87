/*
 * Code-point limits that canSend applies to the message and contact fields.
 */
package com.calbevex.iplan.feature.feedback

internal const val ContentLimit = 5_000

internal const val ContactLimit = 200
