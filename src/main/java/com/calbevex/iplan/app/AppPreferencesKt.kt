/*
 * Gives composables access to the shared AppPreferences instance.
 */
@file:JvmName("AppPreferencesKt")

package com.calbevex.iplan.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reading this with no provider above it throws.
 */
val LocalAppPreferences: ProvidableCompositionLocal<AppPreferences> =
    staticCompositionLocalOf<AppPreferences> { error("AppPreferences missing") }
