/*
 * Declares a serializable singleton with no properties, so only its type is encoded.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data object MembershipRoute
