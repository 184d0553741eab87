/*
 * Serializable value holding a single HomePage, so it can be encoded and restored.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data class FeatureRoute(
  val page: HomePage,
)
