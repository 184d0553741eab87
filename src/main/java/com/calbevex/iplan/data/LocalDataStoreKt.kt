/*
 * Holds a log tag and a composition local that throws when no LocalDataStore is provided.
 */
@file:JvmName("LocalDataStoreKt")

package com.calbevex.iplan.data

import androidx.compose.runtime.staticCompositionLocalOf

const val LocalWriteLogTag = "IPlanLocalWrite"

val LocalDataStoreOwner = staticCompositionLocalOf<LocalDataStore> {
    error("LocalDataStore missing")
}
