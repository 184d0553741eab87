/*
 * A stateless serializable singleton; as a data object, its toString prints its name.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data object RootRoute
