/*
 * Bridges Android MediaRouter Cast discovery to a Flutter method channel. Dart calls start, stop,
 * query or select, and every reply is a plain map. While scanning, one MediaRouter callback pushes
 * a full snapshot to Dart through "devicesChanged" on each provider or route event. Each snapshot
 * merges network diagnostics with the enabled routes that carry a CastDevice. The scanning flag is
 * the only mutable state: startDiscovery sets it, and stopDiscovery or dispose clears it.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class KcNativeCastDiscovery(
    private val context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, CHANNEL)
    private val mediaRouter: MediaRouter = MediaRouter.getInstance(context)
    /**
     * A route passes matchesSelector if it supports either category, the default Cast receiver or
     * live video. castRoutes then also requires a CastDevice in the route's extras.
     */
    private val routeSelector: MediaRouteSelector =
        MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(DEFAULT_RECEIVER_APP_ID))
            .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
            .build()
    /**
     * Reported twice in diagnostics, as "started" and as "activeScan".
     */
    private var scanning = false

    /**
     * Every event republishes the whole snapshot rather than a change, so Dart can replace its
     * device list each time.
     */
    private val callback =
        object : MediaRouter.Callback() {
            override fun onProviderAdded(router: MediaRouter, provider: MediaRouter.ProviderInfo) =
                publishState()

            override fun onProviderChanged(router: MediaRouter, provider: MediaRouter.ProviderInfo) =
                publishState()

            override fun onProviderRemoved(router: MediaRouter, provider: MediaRouter.ProviderInfo) =
                publishState()

            override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) =
                publishState()

            override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) =
                publishState()

            override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) =
                publishState()
        }

    init {
        // The handler is registered at construction, so calls are served at once, and dispose is
        // needed to detach it.
        channel.setMethodCallHandler(this)
    }

    fun dispose() {
        // The callback is removed first, so no further devicesChanged pushes arrive after
        // disposal.
        stopDiscovery()
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startDiscovery" ->
                try {
                    startDiscovery()
                    result.success(snapshot())
                } catch (e: SecurityException) {
                    result.error(
                        "permission_denied",
                        "Nearby Wi-Fi permission is required for Cast discovery.",
                        diagnostics(),
                    )
                } catch (error: Throwable) {
                    result.error(
                        "discovery_failed",
                        error.message ?: error.javaClass.simpleName,
                        diagnostics(),
                    )
                }
            "stopDiscovery" -> {
                stopDiscovery()
                result.success(true)
            }
            "getState" -> result.success(snapshot())
            "selectDevice" -> {
                // A missing or blank argument becomes empty, e.g. "  " trims to "" and gets
                // empty_device_id.
                val deviceId = call.argument<String>("deviceId")?.trim().orEmpty()
                if (deviceId.isEmpty()) {
                    result.success(mapOf("selected" to false, "reason" to "empty_device_id"))
                    return
                }
                val route =
                    castRoutes().firstOrNull {
                        // Devices are matched by CastDevice id, not by route id.
                        castDevice(it)?.getDeviceId() == deviceId
                    }
                if (route == null) {
                    result.success(mapOf("selected" to false, "reason" to "device_gone"))
                } else if (!route.isEnabled) {
                    result.success(mapOf("selected" to false, "reason" to "device_disabled"))
                } else {
                    // The reply only says selection was requested; connection progress later
                    // reaches Dart as devicesChanged pushes through onRouteChanged.
                    mediaRouter.selectRoute(route)
                    result.success(mapOf("selected" to true, "deviceId" to deviceId))
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun startDiscovery() {
        // Removing before adding keeps a single registration when startDiscovery is called
        // repeatedly.
        mediaRouter.removeCallback(callback)
        mediaRouter.addCallback(
            routeSelector,
            callback,
            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY,
        )
        scanning = true
        // Pushes routes the router already knows, so Dart need not wait for the next route event.
        publishState()
    }

    private fun stopDiscovery() {
        mediaRouter.removeCallback(callback)
        scanning = false
    }

    /**
     * A route counts as Cast only if it passes all three tests: selector match, enabled, and a
     * CastDevice in its extras.
     */
    private fun castRoutes(): List<MediaRouter.RouteInfo> =
        mediaRouter.routes.filter { route ->
            route.matchesSelector(routeSelector) && route.isEnabled && castDevice(route) != null
        }

    private fun castDevice(route: MediaRouter.RouteInfo): CastDevice? =
        CastDevice.getFromBundle(route.extras)

    private fun deviceMap(route: MediaRouter.RouteInfo): Map<String, Any?>? {
        // Routes without a CastDevice yield null, and mapNotNull in snapshot drops them.
        val device = castDevice(route) ?: return null
        return mapOf(
            "id" to device.getDeviceId(),
            "name" to device.getFriendlyName(),
            "model_name" to device.getModelName(),
            "device_version" to device.getDeviceVersion(),
            "is_on_local_network" to true,
            "status_text" to (route.getDescription()?.toString() ?: ""),
            "enabled" to route.isEnabled,
            "connection_state" to route.connectionState,
        )
    }

    // Network state that helps explain why no Cast devices are found.
    private fun diagnostics(): Map<String, Any?> {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Each system call is wrapped in runCatching, so a failure gives an empty list or skips
        // that network instead of failing the reply.
        val capabilities =
            runCatching {
                connectivityManager?.allNetworks?.toList().orEmpty()
            }.getOrElse { emptyList<Network>() }
                .mapNotNull { network -> runCatching { connectivityManager?.getNetworkCapabilities(network) }.getOrNull() }
        val localTransport =
            capabilities.any {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
        val vpnActive = capabilities.any { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        // False when the manager is absent or the query throws.
        val wifiEnabled = runCatching { wifiManager?.isWifiEnabled == true }.getOrDefault(false)

        return mapOf(
            "started" to scanning,
            "receiverApplicationId" to DEFAULT_RECEIVER_APP_ID,
            "activeScan" to scanning,
            "wifiEnabled" to wifiEnabled,
            "localNetworkConnected" to localTransport,
            "vpnActive" to vpnActive,
        )
    }

    private fun snapshot(): Map<String, Any?> =
        diagnostics() +
            mapOf("devices" to castRoutes().mapNotNull { route -> deviceMap(route) })

    private fun publishState() {
        // No reply callback is passed, so the result is ignored.
        channel.invokeMethod("devicesChanged", snapshot())
    }

    companion object {
        /**
         * A MethodChannel only connects to a channel of the same name, so the Dart side must use
         * this exact string.
         */
        const val CHANNEL = "kingcinema/native_cast_discovery"

        private const val DEFAULT_RECEIVER_APP_ID = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
    }
}
