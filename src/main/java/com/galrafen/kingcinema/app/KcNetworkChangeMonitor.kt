/*
 * Bridges Android default-network callbacks to a Flutter method channel by reporting a map that
 * describes the active network. Flutter's start, stop and snapshot requests are handed to
 * `background`. It is built with a submitter that runs work on one single-thread executor and a
 * dispatcher that posts results to the main looper. Connectivity events only schedule a debounced
 * dispatch. When the dispatch fires, it takes a fresh snapshot and sends "networkChanged" only if
 * the SHA-256 fingerprint differs from the last one kept. Start, stop and dispose each bump
 * `monitorEpoch`, so results from before that point are discarded.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.util.concurrent.Executors

class KcNetworkChangeMonitor(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val appContext = context.applicationContext
    private val connectivityManager: ConnectivityManager? by lazy {
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }
    private val channel = MethodChannel(messenger, channelName)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val background = KcBackgroundWork(
        execute = { r -> executor.execute(r) },
        deliver = { r -> mainHandler.post(r) },
    )
    /**
     * A single shared instance, so `removeCallbacks` can cancel whichever dispatch is still
     * pending.
     */
    private val dispatchRunnable = Runnable { dispatchIfActive() }

    @Volatile private var registered = false
    @Volatile private var disposed = false
    /**
     * Pending callbacks capture this value, and a later start, stop or dispose makes them stale.
     */
    @Volatile private var monitorEpoch = 0
    /**
     * Written only in result callbacks. It stays empty until a start succeeds or a change is sent.
     */
    private var lastFingerprint = ""

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * Exceptions thrown while replying are swallowed so they never escape a result callback.
     */
    private fun complete(result: MethodChannel.Result, value: Any?) {
        runCatching { result.success(value) }
    }

    /**
     * Every event only schedules a dispatch and ignores its arguments. The snapshot is always
     * re-read from the active network.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scheduleDispatch()
        }

        override fun onLost(network: Network) {
            scheduleDispatch()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            scheduleDispatch()
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties,
        ) {
            scheduleDispatch()
        }

        override fun onUnavailable() {
            scheduleDispatch()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startNetworkMonitor" -> {
                // Example: start takes epoch 1, then stop bumps it to 2 before the work ends. The
                // start reply is then null instead of a snapshot.
                monitorEpoch += 1
                val epoch = monitorEpoch
                background.submit({
                    start()
                    currentSnapshot()
                }) { outcome ->
                    if (disposed || epoch != monitorEpoch) {
                        complete(result, null)
                    } else {
                        val snapshot = outcome.getOrNull()
                        if (snapshot != null) {
                            // Seeding the fingerprint stops the first callback, which reports the
                            // same state, from being sent again as a change.
                            lastFingerprint = snapshot["fingerprint"]?.toString().orEmpty()
                        }
                        complete(result, snapshot)
                    }
                }
            }
            "stopNetworkMonitor" -> {
                monitorEpoch += 1
                // Cancels any queued dispatch right away rather than waiting for the background
                // stop.
                mainHandler.removeCallbacks(dispatchRunnable)
                background.submit({
                    stop()
                    true
                }) { outcome ->
                    complete(result, outcome.getOrDefault(false))
                }
            }
            "getNetworkSnapshot" -> {
                background.submit({ currentSnapshot() }) { outcome ->
                    complete(result, if (disposed) null else outcome.getOrNull())
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun start() {
        // Repeated starts do not register twice, but they still return a fresh snapshot.
        if (disposed || registered) return
        val manager = connectivityManager ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, callbacks arrive on the main handler. Before that, the platform picks
                // the thread.
                manager.registerDefaultNetworkCallback(callback, mainHandler)
            } else {
                manager.registerDefaultNetworkCallback(callback)
            }
            registered = true
        }.onFailure {
            registered = false
        }
    }

    private fun stop() {
        mainHandler.removeCallbacks(dispatchRunnable)
        // `registered` is cleared whether unregistering succeeds or fails, so a later start can
        // register again.
        if (!registered) return
        runCatching {
            connectivityManager?.unregisterNetworkCallback(callback)
        }.onSuccess {
            registered = false
        }.onFailure {
            registered = false
        }
    }

    fun dispose() {
        // Order matters here. The monitor is marked disposed and the epoch is bumped first, so
        // queued results drop out. Then the pending dispatch is cancelled and the channel is
        // detached. Stop and shutdown are queued after any work already submitted. If the executor
        // refuses the task, it is shut down directly.
        if (disposed) return
        disposed = true
        monitorEpoch += 1
        mainHandler.removeCallbacks(dispatchRunnable)
        channel.setMethodCallHandler(null)
        runCatching {
            executor.execute {
                stop()
                executor.shutdown()
            }
        }.onFailure { executor.shutdown() }
    }

    private fun scheduleDispatch() {
        // Each event restarts a 280 ms timer. A burst of events within that window ends in one
        // dispatch.
        if (disposed || !registered) return
        mainHandler.removeCallbacks(dispatchRunnable)
        mainHandler.postDelayed(dispatchRunnable, dispatchDelayMs)
    }

    private fun dispatchIfActive() {
        if (disposed || !registered) return
        // The epoch is captured now so that a stop or restart during the snapshot discards the
        // result.
        val epoch = monitorEpoch
        background.submit({ currentSnapshot() }) { outcome ->
            // Drop results that arrive after the monitor was stopped or restarted.
            if (disposed || !registered || epoch != monitorEpoch) return@submit
            val snapshot = outcome.getOrNull() ?: return@submit
            val fingerprint = snapshot["fingerprint"]?.toString().orEmpty()
            if (fingerprint.isEmpty()) return@submit
            if (fingerprint == lastFingerprint) return@submit
            lastFingerprint = fingerprint
            runCatching { channel.invokeMethod("networkChanged", snapshot) }
        }
    }

    /**
     * Each system query is wrapped so a failure becomes null. A missing manager or network gives
     * all flags false and empty strings.
     */
    private fun currentSnapshot(): Map<String, Any?> {
        val manager = connectivityManager
        val activeNetwork = manager?.let { runCatching { it.activeNetwork }.getOrNull() }
        val caps = activeNetwork?.let { manager?.let { runCatching { it.getNetworkCapabilities(activeNetwork) }.getOrNull() } }
        val link = activeNetwork?.let { manager?.let { runCatching { it.getLinkProperties(activeNetwork) }.getOrNull() } }

        val transports = mutableListOf<String>()
        // The fixed order keeps the fingerprint stable. A VPN over Wi-Fi always yields
        // `["wifi","vpn"]`.
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) transports.add("wifi")
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) transports.add("cellular")
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) transports.add("ethernet")
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) transports.add("vpn")
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true) transports.add("bluetooth")

        val dnsServers = link?.dnsServers?.mapNotNull { it.hostAddress?.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        // `available` needs both an active network and the INTERNET capability. `validated` and
        // `captivePortal` only read the capabilities.
        val available = activeNetwork != null && caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val captivePortal = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
        val networkId = activeNetwork?.networkHandle?.toString() ?: ""
        // Private-DNS fields are filled only on P and later. The server name is trimmed and
        // lowercased, so a change in case does not change the fingerprint.
        val privateDnsActive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (link?.isPrivateDnsActive == true)
        val privateDnsServerName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            link?.privateDnsServerName?.trim()?.lowercase().orEmpty()
        } else {
            ""
        }
        // Metered status is read separately from the manager, and a failure counts as not metered.
        val metered = runCatching { manager?.isActiveNetworkMetered == true }.getOrDefault(false)
        // Fields are joined in a fixed order with "|". For example, with no network this gives
        // "0|||0|0|0|0||".
        val raw = listOf(
            if (available) "1" else "0",
            networkId,
            transports.joinToString(","),
            if (validated) "1" else "0",
            if (captivePortal) "1" else "0",
            if (metered) "1" else "0",
            if (privateDnsActive) "1" else "0",
            privateDnsServerName,
            dnsServers.joinToString(","),
        ).joinToString("|")
        return mapOf(
            "available" to available,
            "networkId" to networkId,
            "transports" to transports,
            "validated" to validated,
            "captivePortal" to captivePortal,
            "metered" to metered,
            "privateDnsActive" to privateDnsActive,
            "privateDnsServerName" to privateDnsServerName,
            "dnsServers" to dnsServers,
            "fingerprint" to sha256(raw),
        )
    }

    /**
     * Returns 64 lowercase hex characters. If the digest cannot be made, it returns the raw
     * string, so comparisons still detect changes.
     */
    private fun sha256(value: String): String =
        runCatching {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            digest.joinToString("") { "%02x".format(it) }
        }.getOrElse { value }

    companion object {
        private const val channelName = "kingcinema/network_change"
        /**
         * The debounce window used by `scheduleDispatch`.
         */
        private const val dispatchDelayMs = 280L
    }
}
