/*
 * Decides whether LAN image discovery may run; it requires the local network permission only when
 * both the device and the app's target are at API level 37 or higher.
 */
@file:JvmName("AndroidLanDiscoveryKt")

package com.calbevex.iplan.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

const val LocalNetworkPermission =
    "android.permission.ACCESS_LOCAL_NETWORK"

fun Context.canUseImageLan(): Boolean {
    if (Build.VERSION.SDK_INT < 37 ||
        applicationInfo.targetSdkVersion < 37
    ) {
        return true
    }
    return checkSelfPermission(
        LocalNetworkPermission
    ) == PackageManager.PERMISSION_GRANTED
}
