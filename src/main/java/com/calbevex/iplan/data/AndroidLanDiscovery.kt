/*
 * Advertises this device's port over DNS-SD on the local network and browses for other devices
 * using the same service type, reporting their dialable host:port strings through onPeers and
 * overall readiness through onReady. update starts a fresh Discovery session only while in the
 * foreground, with a port set and LAN use allowed, and otherwise calls stop to tear the session
 * down. Each session registers, browses, and resolves found services one at a time. Every NSD
 * callback is posted to the main looper and dropped once its session is no longer active. A
 * failure stops the session and blocks restarts for five seconds, and networkChanged clears that
 * block.
 */
package com.calbevex.iplan.data

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.Inet6Address
import java.util.UUID

class AndroidLanDiscovery(
    private val context: Context,
    private val onPeers: (Int, List<String>) -> Unit,
    private val onReady: (Boolean) -> Unit
) {
    private val nsd = context.getSystemService(NsdManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The one live session; stale callbacks are filtered by comparing their session to this by
     * identity.
     */
    private var active: Discovery? = null
    private var foreground = false
    private var port: Int? = null
    /**
     * An elapsedRealtime deadline before which update will not start a session; zero means no
     * wait.
     */
    private var retryAfter = 0L

    fun foreground(value: Boolean) {
        foreground = value
        update(port)
    }

    fun networkChanged() {
        stop()
        retryAfter = 0
        update(port)
    }

    fun update(port: Int?) {
        this.port = port
        if (!foreground || port == null || !context.canUseImageLan()) {
            stop()
            return
        }

        val current = active
        // A running session on the same port is kept, so repeated calls do not re-register; with
        // no session, null never equals the non-null port.
        if (current?.port == port) return
        // After a failure at 10_000 ms elapsed, calls before 15_000 return here and leave nothing
        // active.
        if (SystemClock.elapsedRealtime() < retryAfter) return

        stop()
        val manager = nsd ?: return
        val session = Discovery(port)
        active = session
        try {
            session.multicast?.acquire()
            manager.registerService(
                NsdServiceInfo().apply {
                    serviceName = session.name
                    serviceType = AndroidLanDiscovery.serviceType
                    setPort(port)
                },
                NsdManager.PROTOCOL_DNS_SD,
                session.registration
            )
            // Flags are set only after each call returns without throwing, so stop undoes only
            // what actually started.
            session.registrationStarted = true

            manager.discoverServices(
                serviceType,
                NsdManager.PROTOCOL_DNS_SD,
                session.discovery
            )
            session.discoveryStarted = true
        } catch (e: RuntimeException) {
            fail(session)
        }
    }

    private fun stop() {
        val session = active ?: return
        active = null
        if (session.discoveryStarted) {
            runCatching { nsd?.stopServiceDiscovery(session.discovery) }
        }
        if (session.registrationStarted) {
            runCatching { nsd?.unregisterService(session.registration) }
        }
        session.multicast?.takeIf { it.isHeld }?.release()
        // Listeners learn the old port has no peers and is not ready before any replacement
        // session reports.
        onReady(false)
        onPeers(session.port, emptyList())
    }

    private fun fail(session: Discovery) {
        if (active !== session) return
        // Five-second backoff, checked by update.
        retryAfter = SystemClock.elapsedRealtime() + 5_000
        stop()
    }

    private inner class Discovery(val port: Int) {
        /**
         * A random eight-character suffix lets the browse callback skip this device's own
         * advertisement.
         */
        val name = "iPlan-${UUID.randomUUID().toString().take(8)}"
        /**
         * The multicast lock is created only on API 33 and lower; newer releases get null and skip
         * acquire and release.
         */
        val multicast = if (Build.VERSION.SDK_INT <= 33) {
            context.getSystemService(WifiManager::class.java)?.createMulticastLock("iplan-image-discovery")
        } else {
            null
        }
        var discoveryStarted = false
        var registrationStarted = false
        var browsing = false
        var registeredName: String? = null
        /**
         * known holds found services, capped at maxKnown; resolved maps each service name to its
         * formatted addresses.
         */
        val known = linkedMapOf<String, NsdServiceInfo>()
        val resolved = linkedMapOf<String, List<String>>()
        val queue = ArrayDeque<String>()
        /**
         * Only one resolve runs at a time; other names wait in queue.
         */
        var resolving = false

        // Callbacks from a replaced or stopped session are dropped.
        fun onMain(block: () -> Unit) {
            handler.post {
                if (active === this) block()
            }
        }

        val registration = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(service: NsdServiceInfo) = onMain {
                // The system may rename the service on a conflict, so the name it reports replaces
                // the generated one for self-filtering.
                registeredName = service.serviceName
                // Drops any entry already resolved under what turned out to be this device's own
                // name.
                resolved.remove(service.serviceName)
                onPeers(port, resolved.values.flatten().distinct())
                // Ready only once both registration and browsing have started; onDiscoveryStarted
                // makes the matching check.
                onReady(browsing)
            }

            override fun onRegistrationFailed(service: NsdServiceInfo, code: Int) = onMain {
                fail(this@Discovery)
            }

            override fun onServiceUnregistered(service: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(service: NsdServiceInfo, code: Int) = Unit
        }

        val discovery = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, code: Int) = onMain {
                fail(this@Discovery)
            }

            override fun onStopDiscoveryFailed(serviceType: String, code: Int) = onMain {
                fail(this@Discovery)
            }

            override fun onDiscoveryStarted(serviceType: String) = onMain {
                browsing = true
                onReady(registeredName != null)
            }

            override fun onDiscoveryStopped(serviceType: String) = onMain {
                // Discovery ending on its own counts as a failure; after stop has run, active is
                // null and this is dropped.
                fail(this@Discovery)
            }

            override fun onServiceFound(service: NsdServiceInfo) = onMain {
                // Skips this device's own names, duplicates, and any new service once 32 are
                // known, until one is lost.
                if (
                    service.serviceName != name &&
                    service.serviceName != registeredName &&
                    !known.containsKey(service.serviceName) &&
                    known.size < maxKnown
                ) {
                    known[service.serviceName] = service
                    queue += service.serviceName
                    resolveNext()
                }
            }

            override fun onServiceLost(service: NsdServiceInfo) = onMain {
                known.remove(service.serviceName)
                queue.remove(service.serviceName)
                if (resolved.remove(service.serviceName) != null) {
                    onPeers(port, resolved.values.flatten().distinct())
                }
            }
        }

        fun resolveNext() {
            if (resolving) return
            val serviceName = queue.removeFirstOrNull() ?: return
            val service = known[serviceName] ?: return
            resolving = true
            try {
                @Suppress("DEPRECATION")
                nsd?.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(service: NsdServiceInfo, code: Int) = onMain {
                        resolving = false
                        if (known[serviceName] != null) {
                            // A failed name is retried after three seconds if it is still known
                            // and not already resolved or queued.
                            handler.postDelayed({
                                if (
                                    active === this@Discovery &&
                                    known[serviceName] != null &&
                                    !resolved.containsKey(serviceName) &&
                                    !queue.contains(serviceName)
                                ) {
                                    queue += serviceName
                                    resolveNext()
                                }
                            }, 3_000)
                        }
                        // Moves on to the next queued name without waiting for the retry.
                        resolveNext()
                    }

                    override fun onServiceResolved(resolvedService: NsdServiceInfo) = onMain {
                        resolving = false
                        // Identity comparison ignores the result if the service was lost or
                        // replaced while resolving.
                        if (
                            known[serviceName] === service &&
                            serviceName != registeredName
                        ) {
                            // API 34 and higher can return every address of the host; older
                            // releases return at most one.
                            val addresses = if (Build.VERSION.SDK_INT >= 34) {
                                resolvedService.hostAddresses
                            } else {
                                listOfNotNull(resolvedService.host)
                            }.mapNotNull { address ->
                                val host = address.hostAddress?.substringBefore('%')?.let {
                                    if (address is Inet6Address) {
                                        val scope = address.scopeId
                                        // Link-local addresses without a scope cannot be dialed.
                                        if (address.isLinkLocalAddress && scope == 0) {
                                            null
                                        } else {
                                            if (scope > 0) "[$it%$scope]" else "[$it]"
                                        }
                                    } else {
                                        it
                                    }
                                }
                                host?.let { "$it:${resolvedService.port}" }
                            }
                            resolved[serviceName] = addresses
                            // Reports the de-duplicated union of all peers' addresses, not just
                            // this one's.
                            onPeers(port, resolved.values.flatten().distinct())
                        }
                        resolveNext()
                    }
                })
            } catch (e: RuntimeException) {
                // A throwing resolve call fails the whole session.
                fail(this)
            }
        }
    }

    private companion object {
        const val serviceType = "_iplan-res._tcp."
        const val maxKnown = 32
    }
}
