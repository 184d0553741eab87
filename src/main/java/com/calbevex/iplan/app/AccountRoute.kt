/*
 * Serializable route with no arguments, which AppNavigator.openPage navigates to for
 * PageId.Account with launchSingleTop.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
internal data object AccountRoute
