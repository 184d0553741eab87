/*
 * Suspends while the Material 3 drawer animates open, so call it from a coroutine.
 */
package com.calbevex.iplan.app

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
