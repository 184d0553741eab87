/*
 * Forwards the app's foreground state and default-network availability to the given LocalDataStore
 * while this composable is in composition. One effect watches lifecycle start and stop and calls
 * cloudForeground only when the value changes. The other registers a default network callback that
 * calls cloudNetworkAvailable, and each effect removes its registration on dispose.
 */
package com.calbevex.iplan.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calbevex.iplan.data.LocalDataStore

@Composable
internal fun CloudLifecycle(
    store: LocalDataStore,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current.applicationContext

    // Keyed on lifecycle and store, so a change to either disposes this effect and starts a fresh
    // one with foreground reset to false.
    DisposableEffect(lifecycle, store) {
        var foreground = false
        fun markForeground(value: Boolean, source: String) {
            // Repeated values are dropped, so a stop or dispose before any start sends nothing.
            if (foreground == value) return
            foreground = value
            Log.d("IPlanRevision", "lifecycle_foreground value=$value source=$source")
            store.cloudForeground(value)
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> markForeground(true, "start")
                Lifecycle.Event.ON_STOP -> markForeground(false, "stop")
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Reports false on leaving composition, but only if a start was seen.
            markForeground(false, "dispose")
        }
    }

    DisposableEffect(context, store) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                store.cloudNetworkAvailable()
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        onDispose {
            connectivity.unregisterNetworkCallback(callback)
        }
    }
}
