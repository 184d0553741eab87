/*
 * Declares a serializable singleton with no fields, so it carries no data.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable data object ThemeRoute
