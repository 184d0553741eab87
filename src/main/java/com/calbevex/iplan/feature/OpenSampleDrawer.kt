/*
 * Suspends until the given drawer finishes opening.
 */
package com.calbevex.iplan.feature

import androidx.compose.material3.DrawerState

internal suspend fun openSampleDrawer(sampleDrawer: DrawerState) = sampleDrawer.open()
