/*
 * Controls DLNA media renderers on the local network for a Flutter app. Dart calls arrive over a
 * method channel and are answered on the main looper. Discovery runs SSDP on its own worker thread
 * and fills a concurrent device map, which is pushed to Dart as devicesChanged events. Each
 * control command runs on a single worker thread as SOAP over a hand-built HTTP/1.1 socket. Every
 * command, cancelPending and dispose advance a shared control generation and deadline and close
 * the in-flight socket, so older work throws or reports a cancelled marker. rawHttp only connects
 * to http URIs on private IPv4 ranges, and media URLs are checked before they reach a receiver.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Xml
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.xmlpull.v1.XmlPullParser

/**
 * DLNA MediaRenderer controller behind the Flutter method channel.
 *
 * Talks only to private-network receivers over UPnP/DLNA. SSDP discovery, HTTP parsing,
 * SOAP transport and socket ownership live on the native side.
 */
class KcInternalDlnaCast(
    context: Context,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {
    /**
     * The application context is used for system services because it outlives any Activity that
     * was passed in.
     */
    private val appContext = context.applicationContext
    private val channel = MethodChannel(messenger, CHANNEL)
    /**
     * Method channel results and invokeMethod calls must run on the platform thread, so every
     * worker result is posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented by startDiscovery and stopDiscovery. Discovery loops and publishState compare it
     * with the value they captured, and they stop or drop their output once it differs.
     */
    @Volatile private var discoveryGeneration = 0
    /**
     * Only advanceControlGeneration changes this value, under the object lock. A worker task keeps
     * the value it captured, and any mismatch makes ensureControlCurrent throw.
     */
    @Volatile private var controlGeneration = 0
    /**
     * An elapsedRealtime instant in milliseconds that ends the current control operation. Each
     * advance sets it 8000 ms ahead, and waitForReceiverPlayback may move it once. Every socket
     * timeout is cut to the time that remains before it.
     */
    @Volatile private var controlDeadlineAt = 0L
    /**
     * The socket the current control operation is using. Closing it from another thread makes a
     * blocked connect or read in the worker throw, so a superseded operation ends quickly instead
     * of waiting out its timeouts.
     */
    @Volatile private var activeControlSocket: Socket? = null

    /**
     * Starts a new control operation: it bumps the generation, resets the deadline to 8 s from now
     * and closes any socket an older operation is blocked on. For example, if generation 4 is in
     * the middle of a read when a pause arrives, the generation becomes 5. The closed socket makes
     * the read throw, and the failure for 4 is reported as cancelled. The lock keeps this
     * consistent with registerControlSocket and releaseControlSocket.
     */
    private fun advanceControlGeneration(): Int = synchronized(this) {
        controlGeneration += 1
        controlDeadlineAt = SystemClock.elapsedRealtime() + 8000L
        runCatching { activeControlSocket?.close() }
        activeControlSocket = null
        controlGeneration
    }

    /**
     * Checked both on the worker, before each network step, and on the main thread, just before a
     * result is delivered.
     */
    private fun isControlCurrent(generation: Int): Boolean =
        !disposed && generation == controlGeneration

    /**
     * Bounds a blocking socket operation by the remaining control deadline, never
     * exceeding [fallbackMs] and never going below one millisecond.
     */
    private fun controlTimeout(controlGeneration: Int?, fallbackMs: Int): Int {
        // Calls without a generation, such as description fetches and stopStaleTransport, get the
        // fixed fallback with no staleness or deadline check.
        val generation = controlGeneration ?: return fallbackMs
        // Throws if the operation was superseded or its deadline has already passed. The floor of
        // one millisecond matters because a Socket timeout of 0 means wait forever. For example,
        // with 1200 ms left a 4500 ms fallback becomes 1200, and with 300 ms left a 2500 ms
        // fallback becomes 300.
        ensureControlCurrent(generation)
        val remaining = controlDeadlineAt - SystemClock.elapsedRealtime()
        return minOf(fallbackMs.toLong(), remaining.coerceAtLeast(1L)).toInt()
    }
    /**
     * Control operations run one at a time in submission order. A new command's task waits behind
     * the current one, but advancing the generation closes the older operation's socket so it
     * finishes early.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Kept separate so a scan never blocks control commands. Queued older scans return at their
     * first generation check.
     */
    private val discoveryWorker = Executors.newSingleThreadExecutor()
    /**
     * Keyed by Device.id. It is written from the discovery thread and read on the main thread by
     * command handlers and snapshot, which is why a concurrent map is used.
     */
    private val devices = ConcurrentHashMap<String, Device>()
    /**
     * True from startDiscovery until the matching discover run finishes or stopDiscovery is
     * called.
     */
    @Volatile private var scanning = false
    /**
     * Set once by dispose. After that every generation check fails and every posted callback is
     * skipped.
     */
    @Volatile private var disposed = false
    /**
     * Non-null only while a discovery run holds the lock.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * The safe casts leave these null when a service is unavailable. Discovery then runs without a
     * multicast lock or without binding to a particular network.
     */
    private val wifiManager =
        appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Immutable record of one renderer, built from its description XML. controlUri is the
     * AVTransport endpoint. renderingControlUri is null when there is no RenderingControl service
     * or its URL failed the private-address check.
     */
    data class Device(
        val id: String,
        val name: String,
        val model: String,
        val controlUri: URI,
        val renderingControlUri: URI?,
        val locationUri: URI,
        val updatedAt: Long
    ) {
        /**
         * The map sent to Dart. The status text is a fixed Arabic label, and supports_volume is
         * true exactly when a RenderingControl endpoint is known.
         */
        fun toMap(): Map<String, Any?> = mapOf(
            "" to id,
            "name" to name,
            "model_name" to model,
            "protocol" to "",
            "status_text" to "شاشة ذكية",
            "supports_volume" to (renderingControlUri != null)
        )
    }

    /**
     * status is 0 when the status line cannot be parsed. Header names are lowercased by
     * parseHeaders, and the body has already been de-chunked.
     */
    data class HttpReply(
        val status: Int,
        val headers: Map<String, String>,
        val body: ByteArray
    )

    /**
     * Both values are in seconds. A value is 0 when the receiver reports a missing or malformed
     * time, and it is capped at 604800 (one week).
     */
    data class TransportPosition(
        val positionSeconds: Long,
        val durationSeconds: Long
    )

    /**
     * The handler is registered at construction; dispose unregisters it.
     */
    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * Runs on the main thread. Validation and device lookup happen right here, and network work is
     * handed to a worker. Each call answers its result exactly once, either immediately or through
     * a posted callback.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startDiscovery" -> {
                // The new generation is taken before the map is cleared, so an older scan that
                // publishes afterwards is dropped. The returned snapshot shows scanning as true
                // with an empty list; devices arrive later through devicesChanged.
                val generation = ++discoveryGeneration
                scanning = true
                devices.clear()
                result.success(snapshot())
                // The scan runs off the main thread because it blocks for several seconds on
                // socket sends, receives and sleeps.
                discoveryWorker.execute { discover(generation) }
            }
            "stopDiscovery" -> {
                // Devices found so far stay in the map, so commands can still target them after a
                // stop.
                stopDiscovery()
                result.success(true)
            }
            "getState" -> result.success(snapshot())
            "play" -> runPlay(call, result)
            "pause" -> runTransportAction(
                call, result,
                action = "Pause",
                arguments = "<InstanceID>0</InstanceID>",
                errorCode = "dlna_pause_failed"
            )
            "resume" -> runTransportAction(
                call, result,
                action = "Play",
                arguments = "<InstanceID>0</InstanceID><Speed>1</Speed>",
                errorCode = "dlna_resume_failed"
            )
            "seek" -> runSeek(call, result)
            "status" -> runStatus(call, result)
            "cancelPending" -> {
                // Starts nothing new. The pending operation's socket is closed, its result becomes
                // the cancelled marker, and the deadline resets.
                advanceControlGeneration()
                result.success(true)
            }
            "setVolume" -> runSetVolume(call, result)
            "stop" -> runStop(call, result)
            else -> result.notImplemented()
        }
    }

    private fun runPlay(call: MethodCall, result: MethodChannel.Result) {
        // A missing argument becomes an empty string, which then fails the checks or the lookup
        // below.
        val deviceId = call.argument<String>("deviceId").orEmpty().trim()
        val mediaUrl = call.argument<String>("url").orEmpty().trim()
        val trustedBase = call.argument<String>("trustedBase").orEmpty().trim()
        val operationKey = call.argument<String>("operationKey").orEmpty().trim()
        val title = call.argument<String>("title").orEmpty().trim()
        val mimeType = call.argument<String>("mimeType").orEmpty().trim()
        // A missing position defaults to 0, which means no initial seek. Values are clamped, so -5
        // becomes 0 and ten million becomes 604800.
        val positionSeconds = (call.argument<Number>("positionSeconds")?.toLong() ?: 0L)
            .coerceIn(0L, 604_800L)
        // Only a literal boolean true counts; any other value, including the string "true", is
        // treated as false.
        val directMedia = call.argument<Any?>("directMedia") == true
        val localProxyMedia = call.argument<Any?>("localProxyMedia") == true

        // The MIME type is derived from the URL alone and must equal the one Dart sent, ignoring
        // case. For example, a ticket URL ending in /file.mp4 yields video/mp4, so if Dart sends
        // application/x-mpegURL the request is rejected.
        val receiverMimeType = receiverMimeType(mediaUrl, directMedia, localProxyMedia)
        // All four checks run before any device work, and any failing one is reported with the
        // same invalid_ticket code.
        if (!OPERATION_KEY.matches(operationKey) ||
            !isReceiverSafeMedia(mediaUrl, trustedBase, directMedia, localProxyMedia) ||
            receiverMimeType == null ||
            !mimeType.equals(receiverMimeType, ignoreCase = true)
        ) {
            result.error("invalid_ticket", "Receiver media or MIME is not trusted.", null)
            return
        }
        // The device must have been found by a discovery since the last startDiscovery, because
        // startDiscovery clears the map.
        val device = devices[deviceId]
        if (device == null) {
            result.error("device_gone", "The screen is no longer available.", null)
            return
        }
        // The generation is advanced only after validation, so a rejected request does not cancel
        // an operation already in flight.
        val generation = advanceControlGeneration()
        worker.execute {
            try {
                setAndPlay(
                    device, mediaUrl, title, mimeType,
                    generation, positionSeconds
                )
                // postControlSuccess checks the generation again on the main thread, so a play
                // that completes after being superseded reports cancelled instead.
                postControlSuccess(result, generation, mapOf("played" to true, "deviceId" to device.id))
            } catch (e: Throwable) {
                postControlFailure(result, generation, "dlna_play_failed", e)
            }
        }
    }

    /**
     * Shared by pause and resume. Each differs only in the SOAP action, its arguments and the
     * error code Dart receives.
     */
    private fun runTransportAction(
        call: MethodCall,
        result: MethodChannel.Result,
        action: String,
        arguments: String,
        errorCode: String
    ) {
        val device = devices[call.argument<String>("deviceId").orEmpty().trim()]
        if (device == null) {
            result.error("device_gone", "The screen is no longer available.", null)
            return
        }
        val generation = advanceControlGeneration()
        worker.execute {
            try {
                soap(device.controlUri, action, arguments, generation)
                // Only resume, which sends Play, waits for the receiver to confirm playback. Pause
                // succeeds as soon as the SOAP call succeeds.
                if (action == "Play") waitForReceiverPlayback(device, generation)
                postControlSuccess(result, generation, true)
            } catch (e: Throwable) {
                postControlFailure(result, generation, errorCode, e)
            }
        }
    }

    /**
     * Unlike the other commands, an unknown device here answers false instead of an error.
     */
    private fun runStop(call: MethodCall, result: MethodChannel.Result) {
        val device = devices[call.argument<String>("deviceId").orEmpty().trim()]
        if (device == null) {
            result.success(false)
            return
        }
        val generation = advanceControlGeneration()
        worker.execute {
            try {
                soap(device.controlUri, "Stop", "<InstanceID>0</InstanceID>", generation)
                postControlSuccess(result, generation, true)
            } catch (e: Throwable) {
                postControlFailure(result, generation, "dlna_stop_failed", e)
            }
        }
    }

    /**
     * A status poll also advances the generation, so calling it while a play, seek or volume
     * change is running cancels that operation.
     */
    private fun runStatus(call: MethodCall, result: MethodChannel.Result) {
        val device = devices[call.argument<String>("deviceId").orEmpty().trim()]
        if (device == null) {
            result.error("device_gone", "The screen is no longer available.", null)
            return
        }
        val generation = advanceControlGeneration()
        worker.execute {
            try {
                postControlSuccess(
                    result,
                    generation,
                    queryTransportStatus(device, generation)
                )
            } catch (e: Throwable) {
                postControlFailure(result, generation, "dlna_status_failed", e)
            }
        }
    }

    private fun runSeek(call: MethodCall, result: MethodChannel.Result) {
        val device = devices[call.argument<String>("deviceId").orEmpty().trim()]
        if (device == null) {
            result.error("device_gone", "The screen is no longer available.", null)
            return
        }
        // When both are given, the absolute position wins. The offset is applied to the receiver's
        // current position.
        val absolute = call.argument<Number>("positionSeconds")?.toLong()
        val offset = call.argument<Number>("offsetSeconds")?.toLong()
        if (absolute == null && offset == null) {
            result.error("seek_invalid", "A seek target is required.", null)
            return
        }
        val generation = advanceControlGeneration()
        worker.execute {
            try {
                // The position is queried even for an absolute target, because its duration bounds
                // the target.
                val current = queryTransportPosition(device, generation)
                // With the current position at 120 s, an offset of -30 gives 90. An offset of +600
                // with a duration of 300 is clamped to 300. An unknown duration (0) uses the
                // 604800 bound, and a negative result becomes 0.
                val target = (absolute ?: (current.positionSeconds + (offset ?: 0L)))
                    .coerceIn(
                        0L,
                        if (current.durationSeconds > 0L) current.durationSeconds else 604_800L
                    )
                seekTransportPosition(device, target, generation)
                // The reply reports the clamped target that was sent, not a position read back
                // from the receiver.
                postControlSuccess(result, generation, mapOf("position_seconds" to target))
            } catch (e: Throwable) {
                postControlFailure(result, generation, "dlna_seek_failed", e)
            }
        }
    }

    private fun runSetVolume(call: MethodCall, result: MethodChannel.Result) {
        val device = devices[call.argument<String>("deviceId").orEmpty().trim()]
        if (device == null) {
            result.error("device_gone", "The screen is no longer available.", null)
            return
        }
        // The checks run in order: known device, RenderingControl endpoint present, then a volume
        // value present.
        val renderUri = device.renderingControlUri
        if (renderUri == null) {
            result.error("volume_unsupported", "Volume control is unavailable.", null)
            return
        }
        val requested = call.argument<Number>("volume")?.toInt()
        if (requested == null) {
            result.error("volume_invalid", "A volume value is required.", null)
            return
        }
        // 150 becomes 100 and -3 becomes 0. Dart receives the clamped value.
        val volume = requested.coerceIn(0, 100)
        val generation = advanceControlGeneration()
        worker.execute {
            try {
                soap(
                    renderUri,
                    "SetVolume",
                    "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>$volume</DesiredVolume>",
                    generation,
                    RENDERING_CONTROL
                )
                postControlSuccess(result, generation, mapOf("volume" to volume))
            } catch (e: Throwable) {
                postControlFailure(result, generation, "dlna_volume_failed", e)
            }
        }
    }

    /**
     * Makes three or four SOAP calls one after another under the same generation and deadline. Any
     * failure except GetVolume fails the whole status.
     */
    private fun queryTransportStatus(
        device: Device,
        generation: Int
    ): Map<String, Any?> {
        val reply = soap(
            device.controlUri,
            "GetTransportInfo",
            "<InstanceID>0</InstanceID>",
            generation
        )
        val position = queryTransportPosition(device, generation)
        val renderUri = device.renderingControlUri
        // A volume of -1 means unknown: there is no RenderingControl service, the value could not
        // be parsed, or GetVolume failed.
        val volume = if (renderUri == null) {
            -1
        } else {
            runCatching {
                xmlResponseValue(
                    soap(
                        renderUri,
                        "GetVolume",
                        "<InstanceID>0</InstanceID><Channel>Master</Channel>",
                        generation,
                        RENDERING_CONTROL
                    ),
                    "CurrentVolume"
                ).toIntOrNull()?.coerceIn(0, 100) ?: -1
            }.getOrElse {
                // A GetVolume failure is tolerated only while the operation is still current. If
                // it was superseded or the deadline passed, this throws, and the whole status
                // fails instead of returning partial data.
                ensureControlCurrent(generation)
                -1
            }
        }
        // Each value is an empty string when its element is missing from the GetTransportInfo
        // reply.
        val transportState = xmlResponseValue(reply, "CurrentTransportState")
        val transportStatus = xmlResponseValue(reply, "CurrentTransportStatus")
        return mapOf(
            "state" to transportState,
            "transport_status" to transportStatus,
            "position_seconds" to position.positionSeconds,
            "duration_seconds" to position.durationSeconds,
            "volume" to volume,
            "supports_volume" to (renderUri != null)
        )
    }

    /**
     * Both times come from a single GetPositionInfo call.
     */
    private fun queryTransportPosition(
        device: Device,
        generation: Int
    ): TransportPosition {
        val reply = soap(
            device.controlUri,
            "GetPositionInfo",
            "<InstanceID>0</InstanceID>",
            generation
        )
        // parseDlnaTime turns missing or malformed values into 0. For example, 01:02:03 gives
        // 3723, and a value without two colons gives 0.
        return TransportPosition(
            positionSeconds = parseDlnaTime(
                xmlResponseValue(reply, "")
            ),
            durationSeconds = parseDlnaTime(
                xmlResponseValue(reply, "TrackDuration")
            )
        )
    }

    /**
     * Runs on discoveryWorker. Every error is swallowed, so a failed scan simply ends with
     * scanning false and whatever devices were already found.
     */
    private fun discover(generation: Int) {
        // A newer scan, a stop or dispose may have happened while this run was queued.
        if (disposed || generation != discoveryGeneration) return
        var socket: DatagramSocket? = null
        try {
            // The multicast lock is taken before the socket is opened, so multicast replies can
            // reach the app for the whole run.
            acquireMulticastLock()
            socket = createDiscoverySocket()
            runDiscovery(generation, socket)
        } catch (e: Throwable) {
        } finally {
            runCatching { socket?.close() }
            releaseMulticastLock()
            // Only the latest scan clears the flag and publishes. An outdated run leaves a newer
            // scan's state alone.
            if (generation == discoveryGeneration) {
                scanning = false
                publishState(generation)
            }
        }
    }

    /**
     * Runs in two phases. First, every relevant reply is loaded at once, within the receive
     * window. Second, once the window closes, every stored location is loaded again with relevant
     * ones first.
     */
    private fun runDiscovery(generation: Int, socket: DatagramSocket) {
        val group = InetSocketAddress(SSDP_HOST, SSDP_PORT)
        // The wall-clock window starts before sending. Each round pauses 90 ms per listed target,
        // so with the five listed targets the two rounds use about 0.9 s of the 6.5 s.
        val endAt = System.currentTimeMillis() + 6500L
        // Every search is sent twice because UDP datagrams can be lost.
        repeat(2) {
            for (target in SSDP_SEARCH_TARGETS) {
                if (disposed || generation != discoveryGeneration) return
                val request = ssdpSearchRequest(target)
                socket.send(DatagramPacket(request, request.size, group))
                Thread.sleep(90L)
            }
        }
        val locations = linkedMapOf<String, Pair<String, Boolean>>()
        // The 350 ms socket timeout means this loop re-checks disposal, generation and the end
        // time at least that often.
        while (!disposed && generation == discoveryGeneration &&
            System.currentTimeMillis() < endAt
        ) {
            try {
                // A fresh 12 KiB buffer is used for each packet; longer datagrams are truncated.
                val buffer = ByteArray(12 * 1024)
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                // ISO-8859-1 maps every byte to one character, so decoding never fails before
                // header parsing.
                val text = String(
                    packet.data,
                    packet.offset,
                    packet.length,
                    StandardCharsets.ISO_8859_1
                )
                val headers = parseHeaders(text)
                val location = headers["location"].orEmpty().trim()
                // Replies whose location is not a private IPv4 http URL are dropped before any
                // connection is made.
                val safeLocation = safeLocalHttpUri(location) ?: continue
                val locationKey = safeLocation.toASCIIString()
                val usn = headers[""].orEmpty().substringAfter("::").trim()
                val meta = "${headers[""].orEmpty()} ${headers[""].orEmpty()}".lowercase()
                val looksRelevant = "mediarenderer" in meta || "avtransport" in meta
                val existing = locations[locationKey]
                // Known locations are only upgraded to relevant; new ones are capped.
                if ((existing != null && (!looksRelevant || existing.second)) ||
                    (existing == null && locations.size >= MAX_SSDP_CANDIDATES)
                ) continue
                // For example, a location first heard through an unrelated search is stored with
                // false. When the same location later answers a MediaRenderer search, the entry is
                // overwritten with true and loaded at once. A 33rd distinct location is never
                // stored.
                locations[locationKey] = usn to looksRelevant
                // Loading here blocks the receive loop for up to the fallback HTTP timeouts, but
                // it lets relevant renderers appear in Dart before the window ends.
                if (looksRelevant) {
                    // A device whose description fails to load is skipped; discovery goes on.
                    runCatching { loadDevice(locationKey, usn) }.getOrNull()?.let { device ->
                        if (generation != discoveryGeneration) return
                        // Each device is published as soon as it is added, not at the end of the
                        // scan.
                        devices[device.id] = device
                        publishState(generation)
                    }
                }
            } catch (e: SocketTimeoutException) {
            }
        }
        // Locations that announced only generic targets still get a chance here, because
        // loadDevice accepts only descriptions that declare a MediaRenderer with an AVTransport
        // service. Devices already loaded during the window are fetched again and replaced with a
        // newer updatedAt.
        for ((location, metadata) in locations.entries.sortedByDescending { it.value.second }) {
            if (disposed || generation != discoveryGeneration) return
            val device = runCatching { loadDevice(location, metadata.first) }.getOrNull() ?: continue
            devices[device.id] = device
            publishState(generation)
        }
    }

    /**
     * Fetches the description with the fallback timeouts, since no control generation applies, and
     * walks it with a pull parser. It returns null, rather than throwing, for a non-renderer or an
     * unusable reply.
     */
    private fun loadDevice(locationText: String, usn: String): Device? {
        val location = safeLocalHttpUri(locationText) ?: return null
        val reply = rawHttp(location, "GET", emptyMap(), ByteArray(0))
        // A non-2xx status or an empty body gives null, which both discovery phases skip.
        if (reply.status !in 200..299 || reply.body.isEmpty()) return null
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(String(reply.body, StandardCharsets.UTF_8)))
        var deviceType = ""
        var friendlyName = ""
        var modelName = ""
        var serviceType = ""
        var controlUrl = ""
        var avTransportControlUrl = ""
        var renderControlUrl = ""
        // True while inside a service element. serviceType and controlUrl are reset at each
        // service start so values never carry over from one service to the next.
        var inService = false
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            when (event) {
                XmlPullParser.END_TAG -> {
                    // Namespace prefixes are stripped and names are compared ignoring case, so
                    // s:service and SERVICE both match.
                    val tag = parser.name.substringAfterLast(':')
                    // When a service closes, its control URL is kept if its type names AVTransport
                    // or RenderingControl. A later matching service overwrites an earlier one.
                    if (tag.equals("service", ignoreCase = true) && inService) {
                        if (serviceType.contains("AVTransport", ignoreCase = true) &&
                            controlUrl.isNotEmpty()
                        ) {
                            avTransportControlUrl = controlUrl
                        } else if (serviceType.contains("RenderingControl", ignoreCase = true) &&
                            controlUrl.isNotEmpty()
                        ) {
                            renderControlUrl = controlUrl
                        }
                        inService = false
                    }
                }
                XmlPullParser.START_TAG -> {
                    val tag = parser.name.substringAfterLast(':')
                    if (tag.equals("service", ignoreCase = true)) {
                        inService = true
                        serviceType = ""
                        controlUrl = ""
                    } else {
                        // The text of these elements is always consumed, even when not kept.
                        when (tag.lowercase()) {
                            "devicetype" -> {
                                val value = parser.nextText().trim()
                                // For deviceType, friendlyName and modelName, the first occurrence
                                // in document order wins.
                                if (deviceType.isEmpty()) deviceType = value
                            }
                            "friendlyname" -> {
                                val value = parser.nextText().trim()
                                if (friendlyName.isEmpty()) friendlyName = value
                            }
                            "modelname" -> {
                                val value = parser.nextText().trim()
                                if (modelName.isEmpty()) modelName = value
                            }
                            "servicetype" -> {
                                val value = parser.nextText().trim()
                                // serviceType and controlURL are taken only inside a service
                                // element; outside one they are read and discarded.
                                if (inService) serviceType = value
                            }
                            "controlurl" -> {
                                val value = parser.nextText().trim()
                                if (inService) controlUrl = value
                            }
                        }
                    }
                }
            }
        }
        // Any description without a MediaRenderer device type or an AVTransport control URL is
        // rejected.
        if (!deviceType.contains("MediaRenderer", ignoreCase = true) || avTransportControlUrl.isEmpty()) {
            return null
        }
        // Relative control URLs are resolved against the description URL, so a path-only value
        // keeps the description's host and port. If the resolved URL falls outside the private
        // ranges, the whole device is rejected.
        val controlUri = safeLocalHttpUri(location.resolve(avTransportControlUrl).toString())
            ?: return null
        // An unusable RenderingControl URL only disables volume; it does not reject the device.
        val renderingControlUri = if (renderControlUrl.isEmpty()) null else {
            safeLocalHttpUri(
                location.resolve(renderControlUrl).toString()
            )
        }
        // The id comes from the USN passed in, so the same renderer keeps its id across scans even
        // if its description URL changes. The location is used only when the USN is blank. Taking
        // 24 characters of the digest keeps ids short.
        val stableSource = if (usn.isBlank()) location.toString() else usn.trim()
        val id = "" + sha256(stableSource).take(24)
        // The display name falls back from the friendly name, to the model name, to a fixed label.
        return Device(
            id = id,
            name = friendlyName.ifBlank { modelName.ifBlank { "شاشة ذكية" } },
            model = modelName,
            controlUri = controlUri,
            renderingControlUri = renderingControlUri,
            locationUri = location,
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Sets the transport URI, sends Play, waits for confirmed playback and then optionally seeks.
     * All steps share one generation and deadline.
     */
    private fun setAndPlay(
        device: Device,
        mediaUrl: String,
        title: String,
        mimeType: String,
        generation: Int,
        positionSeconds: Long
    ) {
        // The title, URL and MIME type are escaped for XML. The DIDL-Lite document built from them
        // is escaped again as a whole, because it travels as the text content of
        // CurrentURIMetaData.
        val escapedTitle = xml(title.ifBlank { "King Cinema" })
        val escapedUrl = xml(mediaUrl)
        val escapedMimeType = xml(mimeType.ifBlank { "video/mp4" })
        val metadata = xml(
            """<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/"><item id="0" parentID="0" restricted="1"><dc:title>$escapedTitle</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo="http-get:*:$escapedMimeType""" +
                "" + escapedUrl + "</res></item></DIDL-Lite>"
        )
        // Becomes true once the receiver has accepted the new URI, after which it may hold media
        // that needs stopping.
        var playbackStarted = false
        try {
            ensureControlCurrent(generation)
            soap(
                device.controlUri,
                "SetAVTransportURI",
                "<InstanceID>0</InstanceID><CurrentURI>$escapedUrl</CurrentURI><CurrentURIMetaData>$metadata</CurrentURIMetaData>",
                generation
            )
            playbackStarted = true
            ensureControlCurrent(generation)
            soap(
                device.controlUri,
                "Play",
                "<InstanceID>0</InstanceID><Speed>1</Speed>",
                generation
            )
            ensureControlCurrent(generation)
            // Renderers may accept Play and fail later; confirm playback before reporting success.
            waitForReceiverPlayback(device, generation)
            // The initial seek is skipped when no position was requested or the deadline has
            // already passed during confirmation.
            if (positionSeconds > 0L &&
                SystemClock.elapsedRealtime() < controlDeadlineAt
            ) {
                try {
                    seekTransportPosition(device, positionSeconds, generation)
                } catch (e: Exception) {
                    // A seek failure is rethrown only when the operation is no longer current;
                    // this also covers seekTransportPosition failing through ensureControlCurrent.
                    if (!isControlCurrent(generation)) throw e
                    // A failed initial seek does not fail playback of a current operation.
                }
            }
        } catch (e: Throwable) {
            // If the operation was superseded after the receiver accepted the URI, the receiver is
            // told to stop so it does not keep the abandoned media. A current operation that
            // failed, for example because it was rejected or timed out, sends no Stop.
            if (playbackStarted && !isControlCurrent(generation)) stopStaleTransport(device)
            throw e
        }
    }

    /**
     * Sends a REL_TIME Seek first. If that fails for any reason, a second Seek is sent with
     * arguments derived from the relative ones.
     */
    private fun seekTransportPosition(
        device: Device,
        positionSeconds: Long,
        generation: Int
    ) {
        // Targets above 604800 seconds are clamped by formatDlnaTime.
        val position = formatDlnaTime(positionSeconds)
        val relativeArguments =
            "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>$position</Target>"
        try {
            soap(device.controlUri, "Seek", relativeArguments, generation)
        } catch (relative: Exception) {
            // This check keeps a retry from being sent when the first Seek failed because the
            // operation was cancelled or timed out.
            ensureControlCurrent(generation)
            soap(
                device.controlUri,
                "Seek",
                relativeArguments.replace(
                    "",
                    "ABS_TIME"
                ),
                generation
            )
        }
    }

    /**
     * Polls GetTransportInfo until KcDlnaPlaybackPolicy.evaluate returns CONFIRMED or REJECTED, or
     * until the shared deadline passes.
     */
    private fun waitForReceiverPlayback(
        device: Device,
        generation: Int
    ) {
        val start = SystemClock.elapsedRealtime()
        var lastState = ""
        var observedTransitioning = false
        // The loop is bound by the shared deadline rather than a local one, so the extension below
        // takes effect right away.
        while (SystemClock.elapsedRealtime() < controlDeadlineAt) {
            ensureControlCurrent(generation)
            val reply = soap(
                device.controlUri,
                "GetTransportInfo",
                "<InstanceID>0</InstanceID>",
                generation
            )
            lastState = xmlResponseValue(reply, "CurrentTransportState")
            val status = xmlResponseValue(reply, "CurrentTransportStatus")
            when (KcDlnaPlaybackPolicy.evaluate(lastState, status, observedTransitioning)) {
                KcDlnaPlaybackDecision.CONFIRMED -> return
                KcDlnaPlaybackDecision.REJECTED ->
                    throw KcDlnaProtocolFailure("receiver_rejected", transportState = lastState)
                KcDlnaPlaybackDecision.WAIT -> {
                    // The deadline is moved only once, the first time TRANSITIONING is seen with a
                    // WAIT decision. This happens under the lock, after a staleness check, so a
                    // newer operation's freshly reset deadline is never overwritten by an older
                    // one.
                    if (!observedTransitioning && lastState == "TRANSITIONING") {
                        synchronized(this) {
                            ensureControlCurrent(generation)
                            controlDeadlineAt =
                                KcDlnaPlaybackPolicy.confirmationDeadline(
                                    controlDeadlineAt,
                                    start,
                                    lastState
                                )
                            observedTransitioning = true
                        }
                    }
                }
            }
            // Polling slows to 400 ms once the receiver has been seen transitioning; otherwise it
            // polls every 200 ms.
            Thread.sleep(if (observedTransitioning) 400L else 200L)
        }
        // The failure carries the last state seen, so Dart can tell, for example, a stuck
        // TRANSITIONING from a STOPPED receiver.
        throw KcDlnaProtocolFailure("playback_not_confirmed", transportState = lastState)
    }

    /**
     * Best effort with no generation: the Stop uses the fallback timeouts, is not closed by newer
     * operations, and any error is ignored.
     */
    private fun stopStaleTransport(device: Device) {
        runCatching { soap(device.controlUri, "Stop", "<InstanceID>0</InstanceID>") }
    }

    /**
     * The action name becomes the body element, and serviceType is both its namespace and the
     * prefix of the SOAPACTION header. Both default to AVTransport unless RenderingControl is
     * passed.
     */
    private fun soap(
        controlUri: URI,
        action: String,
        arguments: String,
        controlGeneration: Int? = null,
        serviceType: String = AV_TRANSPORT
    ): ByteArray {
        val body =
            ("""<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:$action""" +
                "" + serviceType + "\">" + arguments + "" + action + "></s:Body></s:Envelope>")
                .toByteArray(StandardCharsets.UTF_8)
        val headers = mapOf(
            "Content-Type" to "text/xml; charset=\"utf-8\"",
            "SOAPACTION" to "\"$serviceType#$action\""
        )
        val reply = rawHttp(controlUri, "POST", headers, body, controlGeneration)
        // Any errorCode in the reply body counts as a fault, even with a 2xx status. Parse errors
        // count as 0. For example, an HTTP 500 reply with errorCode 701 raises a failure carrying
        // the action, 500 and 701.
        val soapError = runCatching {
            xmlResponseValue(reply.body, "errorCode").toIntOrNull()
        }.getOrNull() ?: 0
        if (reply.status !in 200..299 || soapError != 0) {
            throw KcDlnaProtocolFailure(
                action,
                reply.status,
                soapError
            )
        }
        // Callers read individual fields from the raw body with xmlResponseValue.
        return reply.body
    }

    /**
     * Sends one request per connection with Connection: close and reads the response through
     * KcDlnaHttpFraming.read, up to MAX_HTTP_BYTES.
     */
    private fun rawHttp(
        uri: URI,
        method: String,
        extraHeaders: Map<String, String>,
        body: ByteArray,
        controlGeneration: Int? = null
    ): HttpReply {
        // Every request re-checks its target, so URIs resolved from descriptions cannot reach
        // hosts outside the private ranges either.
        val safeUri = safeLocalHttpUri(uri.toString())
            ?: throw SecurityException("unsafe_local_endpoint")
        val socket = Socket()
        try {
            // The socket is registered before connect so a concurrent advance can close it.
            // Registering also closes any socket an older operation left active.
            controlGeneration?.let {
                registerControlSocket(socket, it)
                ensureControlCurrent(it)
            }
            // Connect waits at most 2.5 s and reads at most 4.5 s, each cut down to the control
            // deadline when a generation is given.
            socket.connect(
                InetSocketAddress(
                    safeUri.host,
                    effectivePort(safeUri)
                ),
                controlTimeout(controlGeneration, 2_500)
            )
            // A superseded operation may complete its connect before the close lands, so it is
            // checked again before writing.
            controlGeneration?.let(::ensureControlCurrent)
            socket.soTimeout = controlTimeout(
                controlGeneration,
                4_500
            )
            // The raw path and query are sent as they are, without re-encoding, and an empty or
            // missing path becomes /.
            val request = buildString {
                append(method).append(' ').append(
                    run {
                        val path = safeUri.rawPath
                        if (path == null) "/" else path.ifEmpty { "/" }
                    }
                )
                if (!safeUri.rawQuery.isNullOrEmpty()) append('?').append(safeUri.rawQuery)
                append(" HTTP/1.1\r\n")
                // The Host header omits the port only when the effective port is 80.
                val headers = linkedMapOf(
                    "Host" to
                        if (effectivePort(safeUri) == 80) safeUri.host
                        else "${safeUri.host}:${effectivePort(safeUri)}",
                    "Connection" to "close",
                    "Accept" to "*/*",
                    "User-Agent" to "KingCinema/Android UPnP/1.1"
                )
                // Extra headers go in after the defaults, so a caller can override them.
                // Content-Length is added only for a non-empty body, so a GET sends none.
                headers.putAll(extraHeaders)
                if (body.isNotEmpty()) headers["Content-Length"] = body.size.toString()
                for ((name, value) in headers) append(name).append(": ").append(value).append("\r\n")
                append("\r\n")
            }
            val output = socket.getOutputStream()
            output.write(request.toByteArray(StandardCharsets.ISO_8859_1))
            if (body.isNotEmpty()) output.write(body)
            output.flush()
            controlGeneration?.let(::ensureControlCurrent)
            val raw = readLimited(
                socket,
                MAX_HTTP_BYTES,
                controlGeneration
            )
            controlGeneration?.let(::ensureControlCurrent)
            // The response is split at the first blank line. The status is the second
            // space-separated token of the first line, or 0 when that token is absent or not a
            // number.
            val marker = indexOf(raw, "\r\n\r\n".toByteArray(StandardCharsets.ISO_8859_1))
            if (marker < 0) throw IllegalStateException("invalid_http_response")
            val headerText = String(raw, 0, marker, StandardCharsets.ISO_8859_1)
            val status = headerText.split("\r\n").firstOrNull()
                ?.split(' ')?.getOrNull(1)?.toIntOrNull() ?: 0
            val headers = parseHeaders(headerText)
            var responseBody = raw.copyOfRange(marker + 4, raw.size)
            // Chunked bodies are decoded; any other transfer coding is left as it is.
            if (headers["transfer-encoding"].orEmpty().contains("chunked", ignoreCase = true)) {
                responseBody = decodeChunked(responseBody)
            }
            return HttpReply(status, headers, responseBody)
        } finally {
            // Release clears the slot only if it still holds this socket, leaving a newer
            // operation's socket untouched. The close always runs.
            controlGeneration?.let { releaseControlSocket(socket) }
            runCatching { socket.close() }
        }
    }

    /**
     * A plain byte-by-byte search. It returns -1 for an empty needle or when the haystack is
     * shorter than the needle.
     */
    private fun indexOf(value: ByteArray, needle: ByteArray): Int {
        if (needle.isEmpty() || value.size < needle.size) return -1
        for (start in 0..value.size - needle.size) {
            var matches = true
            for (offset in needle.indices) {
                if (value[start + offset] != needle[offset]) {
                    matches = false
                    break
                }
            }
            if (matches) return start
        }
        return -1
    }

    /**
     * Under the lock, a socket from a stale operation is closed and rejected, so it never takes
     * the slot. Otherwise the previous active socket is closed, keeping at most one control socket
     * open.
     */
    private fun registerControlSocket(socket: Socket, generation: Int) = synchronized(this) {
        if (!isControlCurrent(generation)) {
            runCatching { socket.close() }
            throw IllegalStateException("stale_control_operation")
        }
        runCatching { activeControlSocket?.close() }
        activeControlSocket = socket
    }

    /**
     * Compares by identity, so only the socket that registered can clear the slot.
     */
    private fun releaseControlSocket(socket: Socket) = synchronized(this) {
        if (activeControlSocket === socket) activeControlSocket = null
    }

    /**
     * Fails in two ways: IllegalStateException when the operation is superseded or disposed, or
     * KcDlnaProtocolFailure control_timeout once the deadline is reached. postControlFailure turns
     * the stale case into the cancelled marker.
     */
    private fun ensureControlCurrent(generation: Int) {
        if (!isControlCurrent(generation)) throw IllegalStateException("stale_control_operation")
        if (SystemClock.elapsedRealtime() >= controlDeadlineAt) {
            throw KcDlnaProtocolFailure("control_timeout")
        }
    }

    private fun readLimited(
        socket: Socket,
        maxBytes: Int,
        controlGeneration: Int? = null
    ): ByteArray {
        val input = socket.getInputStream()
        // Each time KcDlnaHttpFraming.read calls the callback, it re-checks the operation and
        // narrows soTimeout to the time that remains.
        return KcDlnaHttpFraming.read(input, maxBytes) {
            controlGeneration?.let(::ensureControlCurrent)
            socket.soTimeout = controlTimeout(controlGeneration, 4_500)
        }
    }

    /**
     * Works on bytes already read into memory. Chunk extensions after a semicolon are ignored, the
     * CRLF after each chunk's data is consumed, and decoding stops at the zero-size chunk without
     * reading trailers. For example, a size line of 1a reads 26 bytes.
     */
    private fun decodeChunked(raw: ByteArray): ByteArray {
        val input = raw.inputStream()
        val out = ByteArrayOutputStream()
        while (true) {
            val lineRead = readAsciiLine(input)
            val size = lineRead.substringBefore(';').trim().toIntOrNull(16)
                ?: throw IllegalStateException("bad_chunk")
            if (size == 0) break
            val buffer = ByteArray(size)
            var offset = 0
            while (offset < size) {
                val read = input.read(buffer, offset, size - offset)
                if (read < 0) throw IllegalStateException("short_chunk")
                offset += read
            }
            out.write(buffer)
            readAsciiLine(input)
            // The size limit is checked after each chunk is appended, so the decoded body stays
            // near the same 512 KiB cap as raw responses.
            if (out.size() > MAX_HTTP_BYTES) {
                throw IllegalStateException("body_too_large")
            }
        }
        return out.toByteArray()
    }

    /**
     * CR bytes are dropped and reading stops at LF. At end of input the partial line is returned,
     * so truncated data leads to bad_chunk or short_chunk in decodeChunked.
     */
    private fun readAsciiLine(input: ByteArrayInputStream): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            if (value < 0 || value == 10) return bytes.toString(StandardCharsets.ISO_8859_1.name())
            if (value != 13) bytes.write(value)
        }
    }

    /**
     * Accepts only http URIs without user info or a fragment whose host is a dotted-quad IPv4
     * address in 10/8, 172.16/12, 192.168/16 or 169.254/16. Any host name, such as tv.local, is
     * rejected because its parts are not numbers. An absent port (-1) is allowed, and port 0 or
     * above 65535 is rejected.
     */
    private fun safeLocalHttpUri(value: String): URI? {
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "http" || uri.userInfo != null || uri.fragment != null) return null
        val host = uri.host.orEmpty()
        if (host.isBlank()) return null
        // The return inside the inline map lambda returns null from the whole function as soon as
        // one part is not a number.
        val parts = uri.host!!.split('.').map { it.toIntOrNull() ?: return null }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return null
        val privateLan = parts[0] == 10 ||
            (parts[0] == 172 && parts[1] in 16..31) ||
            (parts[0] == 192 && parts[1] == 168) ||
            (parts[0] == 169 && parts[1] == 254)
        if (!privateLan || parts[0] == 127 || uri.port == 0 || uri.port > 65535) return null
        return uri
    }

    /**
     * An absent port (-1) maps to the scheme default, so an explicit :443 and no port compare
     * equal.
     */
    private fun effectivePort(uri: URI): Int = when {
        uri.port > 0 -> uri.port
        uri.scheme == "https" -> 443
        else -> 80
    }

    /**
     * Accepts media on the trusted HTTPS origin: a secure stream URL carrying a valid token,
     * or a ticket path under the trusted base without a query. Direct media and local proxy
     * media are checked by their own rules when allowed.
     */
    private fun isReceiverSafeMedia(
        value: String,
        trustedBase: String,
        allowDirect: Boolean = false,
        allowLocalProxy: Boolean = false
    ): Boolean {
        val media = runCatching { URI(value) }.getOrNull() ?: return false
        // The local proxy flag takes priority and skips the trusted base entirely.
        if (allowLocalProxy) return isLocalProxyMedia(media)
        val base = runCatching { URI(trustedBase) }.getOrNull() ?: return false

        // The same origin means both URLs are https with the same host and effective port, and
        // neither has user info or a fragment.
        fun sameOrigin(left: URI, right: URI): Boolean =
            left.scheme == "https" && right.scheme == "https" &&
                left.userInfo == null && left.fragment == null &&
                right.userInfo == null && right.fragment == null &&
                left.host == right.host &&
                effectivePort(left) == effectivePort(right)

        if (!sameOrigin(media, base)) return false
        if (allowDirect) return isDirectReceiverMedia(media)
        val mediaPath = media.rawPath.orEmpty()
        val basePath = base.rawPath.orEmpty().trim('/')
        if (mediaPath == "/api/secure_stream.php") {
            val query = queryParameters(media.rawQuery.orEmpty())
            val token = query[""]?.firstOrNull().orEmpty()
            val kind = query[""]?.firstOrNull().orEmpty()
            val media = query["media"]?.firstOrNull().orEmpty()
            val forbidden = setOf("url", "src", "header", "headers", "cookie", "referer", "origin")
            if (!STREAM_TOKEN.matches(token) ||
                ((kind != "" || media != "") && (kind != "" || media != ""))
            ) return false
            // Forbidden query keys are matched ignoring case, so URL or Cookie are rejected as
            // well.
            if (query.keys.any { it.lowercase() in forbidden }) return false
            return true
        }
        if (basePath.isEmpty() || !mediaPath.startsWith("$basePath/")) return false
        if (!media.rawQuery.isNullOrEmpty()) return false
        val segments = mediaPath.removePrefix("$basePath/").split('/')
        if (segments.size != 2 || !MEDIA_TICKET.matches(segments[0]) ||
            segments[1] !in setOf("master.m3u8", "file.mp4")
        ) return false
        return true
    }

    /**
     * The host must contain a dot and must not be .local, any 127.x address, localhost or 0.0.0.0.
     * Query keys from the forbidden set are rejected, ignoring case.
     */
    private fun isDirectReceiverMedia(media: URI): Boolean {
        val host = media.host.orEmpty().lowercase()
        val forbidden = setOf("url", "src", "header", "headers", "cookie", "referer")
        return host.isNotBlank() && '.' in host && !host.endsWith(".local") &&
            !host.startsWith("127.") && host != "localhost" && host != "0.0.0.0" &&
            queryParameters(media.rawQuery.orEmpty()).keys.none { it.lowercase() in forbidden } &&
            (media.rawPath.orEmpty().lowercase().endsWith("") ||
                media.rawPath.orEmpty().lowercase().endsWith(""))
    }

    /** Accepts only query-free HTTP media URLs on a private-network, non-loopback address. */
    private fun isLocalProxyMedia(media: URI): Boolean {
        // Unlike safeLocalHttpUri, an explicit port is required here, and any query, even an empty
        // one, rejects the URL.
        if (media.scheme != "http" || media.userInfo != null || media.fragment != null || media.rawQuery != null ||
            media.port <= 0 || media.port > 65535
        ) return false
        val url = safeLocalHttpUri(media.toString()) ?: return false
        if (url.host.orEmpty().isBlank() || url.host.orEmpty().startsWith("127.") ||
            url.host.orEmpty().startsWith("")
        ) return false
        val mediaPath = media.rawPath.orEmpty()
        val segments = mediaPath.split('/').filter { it.isNotEmpty() }
        return mediaPath.lowercase().startsWith("") &&
            segments.size >= 3 &&
            (mediaPath.lowercase().endsWith("") ||
                mediaPath.lowercase().endsWith(""))
    }

    /** Returns the only media type a receiver may use for the final media representation. */
    private fun receiverMimeType(
        value: String,
        allowDirect: Boolean = false,
        allowLocalProxy: Boolean = false
    ): String? {
        // The branches are tried in order: local proxy, the secure stream path, direct media, then
        // ticket file names. Only the first matching branch decides the type.
        val media = runCatching { URI(value) }.getOrNull() ?: return null
        if (allowLocalProxy) {
            if (!media.rawPath.orEmpty().lowercase().endsWith(""))
                return if (media.rawPath.orEmpty().lowercase().endsWith("")) "video/mp4"
                else null
            return "application/x-mpegURL"
        }
        if (media.rawPath == "/api/secure_stream.php") {
            val query = queryParameters(media.rawQuery.orEmpty())
            val kind = query[""]?.firstOrNull().orEmpty()
            val media = query["media"]?.firstOrNull().orEmpty()
            if (kind != "" || media != "") {
                return if (kind == "" && media == "") "video/mp4" else null
            }
            return "application/x-mpegURL"
        }
        val path = media.rawPath.orEmpty()
        if (allowDirect) {
            if (path.lowercase().endsWith("")) return "application/x-mpegURL"
            if (path.lowercase().endsWith("")) return "video/mp4"
            return null
        }
        // Ticket URLs are typed by their final file name: /master.m3u8 gives application/x-mpegURL
        // and /file.mp4 gives video/mp4.
        if (path.endsWith("/master.m3u8")) return "application/x-mpegURL"
        if (path.endsWith("/file.mp4")) return "video/mp4"
        return null
    }

    /**
     * Keys and values are not percent-decoded, and keys keep their case. Repeated keys keep every
     * value in order. For example, a=1&a=2&b gives a with [1, 2] and b with one empty value.
     */
    private fun queryParameters(raw: String): Map<String, List<String>> {
        if (raw.isEmpty()) return emptyMap()
        val result = linkedMapOf<String, MutableList<String>>()
        raw.split('&').forEach { pair ->
            val parts = pair.split('=', limit = 2)
            val key = parts[0]
            val value = parts.getOrElse(1) { "" }
            result.getOrPut(key) { mutableListOf() } += value
        }
        return result
    }

    /**
     * Names are trimmed and lowercased, and a later duplicate overwrites an earlier one. Lines
     * with no colon, or with the colon first, are skipped, which drops HTTP and SSDP status lines.
     */
    private fun parseHeaders(text: String): Map<String, String> {
        val headers = linkedMapOf<String, String>()
        text.split("\r\n", "\n").forEach { line ->
            val colon = line.indexOf(':')
            if (colon > 0) {
                headers[line.substring(0, colon).trim().lowercase()] =
                    line.substring(colon + 1).trim()
            }
        }
        return headers
    }

    /**
     * Builds one M-SEARCH datagram per search target, which runDiscovery sends to the group
     * address.
     */
    private fun ssdpSearchRequest(searchTarget: String): ByteArray = buildString {
        append("M-SEARCH * HTTP/1.1\r\n")
        append("HOST: 239.255.255.250:1900\r\n")
        append("\r\n")
        append("\r\n")
        append("").append(searchTarget).append("\r\n")
        append("USER-AGENT: KingCinema/Android UPnP/1.1\r\n")
        append("\r\n")
    }.toByteArray(StandardCharsets.UTF_8)

    /**
     * Prefers a socket bound to a Wi-Fi or Ethernet network so the search goes out on the local
     * network. If binding fails, it falls back to an unbound socket on default routing. Both use
     * an ephemeral port and the 350 ms timeout that paces the receive loop.
     */
    private fun createDiscoverySocket(): DatagramSocket {
        val network = preferredLocalNetwork()
        if (network != null) {
            val socket = DatagramSocket(null)
            try {
                socket.reuseAddress = true
                network.bindSocket(socket)
                socket.bind(InetSocketAddress(0))
                socket.soTimeout = 350
                return socket
            } catch (e: Throwable) {
                runCatching { socket.close() }
            }
        }
        return DatagramSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(0))
            soTimeout = 350
        }
    }

    /**
     * Prefers the active network when it is Wi-Fi or Ethernet, otherwise the first such
     * network, so multicast discovery stays on the local network.
     */
    private fun preferredLocalNetwork(): Network? {
        // Failures while querying connectivity are treated as no preferred network.
        val manager = connectivityManager ?: return null
        val active = try {
            manager.activeNetwork
        } catch (e: Throwable) {
            null
        }
        if (isLocalNetwork(manager, active)) return active
        return try {
            manager.allNetworks.firstOrNull { isLocalNetwork(manager, it) }
        } catch (e: Throwable) {
            null
        }
    }

    private fun isLocalNetwork(
        manager: ConnectivityManager,
        network: Network?
    ): Boolean {
        if (network == null) return false
        val capabilities = try {
            manager.getNetworkCapabilities(network)
        } catch (e: Throwable) {
            null
        } ?: return false
        // Only Wi-Fi and Ethernet count; cellular and VPN-only networks are never chosen.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Any earlier lock is released first. The lock is not reference counted, so a single release
     * frees it no matter how often acquire ran. On Android, Wi-Fi may filter multicast replies
     * unless such a lock is held.
     */
    private fun acquireMulticastLock() {
        releaseMulticastLock()
        multicastLock = wifiManager?.createMulticastLock("kingcinema_dlna_scan")?.apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseMulticastLock() {
        runCatching {
            // Release errors are ignored, and the field is cleared either way.
            if (multicastLock != null && multicastLock!!.isHeld) multicastLock!!.release()
        }
        multicastLock = null
    }

    /**
     * Fractional seconds are dropped, and hours have no upper bound of their own, but the total is
     * capped at 604800. For example, 1:30:05.500 gives 5405, while 00:75:00 gives 0 because
     * minutes must be below 60.
     */
    private fun parseDlnaTime(value: String): Long {
        val parts = value.trim().substringBefore('.').split(':')
        if (parts.size != 3) return 0L
        val hours = parts[0].toLongOrNull() ?: return 0L
        val minutes = parts[1].toLongOrNull() ?: return 0L
        val seconds = parts[2].toLongOrNull() ?: return 0L
        if (hours < 0L || minutes !in 0L..59L || seconds !in 0L..59L) return 0L
        return (hours * 3600L + minutes * 60L + seconds).coerceAtMost(604_800L)
    }

    private fun formatDlnaTime(value: Long): String {
        // The value is clamped before being split, so 3725 becomes 1 hour, 2 minutes and 5
        // seconds.
        val clamped = value.coerceIn(0L, 604_800L)
        val hours = clamped / 3600L
        val minutes = (clamped % 3600L) / 60L
        val seconds = clamped % 60L
        return String.format(Locale.US, "", hours, minutes, seconds)
    }

    private fun xml(value: String): String = value
        .replace("&", "")
        .replace("<", "")
        .replace(">", "")
        .replace("\"", "&quot;")
        .replace("'", "&apos;")

    /**
     * Returns the trimmed text of the first element, anywhere in the document, whose local name
     * matches ignoring case. It returns an empty string for an empty body or when no element
     * matches. nextText throws when that element has child elements.
     */
    private fun xmlResponseValue(body: ByteArray, wantedTag: String): String {
        if (body.isEmpty()) return ""
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(String(body, StandardCharsets.UTF_8)))
        while (true) {
            when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> return ""
                XmlPullParser.START_TAG ->
                    if (parser.name.substringAfterLast(':').equals(wantedTag, ignoreCase = true)) {
                        return parser.nextText().trim()
                    }
            }
        }
    }

    /**
     * The running discover sees the new generation at its next check, then stops without
     * publishing. The lock is released from the calling thread.
     */
    private fun stopDiscovery() {
        discoveryGeneration += 1
        scanning = false
        releaseMulticastLock()
    }

    /**
     * The snapshot is taken on the calling thread. It is checked again on the main thread because
     * a stop or dispose can happen before the post runs.
     */
    private fun publishState(generation: Int) {
        if (disposed || generation != discoveryGeneration) return
        val state = snapshot()
        mainHandler.post {
            if (!disposed && generation == discoveryGeneration) {
                channel.invokeMethod("devicesChanged", state)
            }
        }
    }

    /**
     * After dispose, posted results are never answered.
     */
    private fun postResult(
        result: MethodChannel.Result,
        callback: (MethodChannel.Result) -> Unit
    ) {
        mainHandler.post {
            if (!disposed) callback(result)
        }
    }

    /** Reports to Dart only for the current control operation; superseded ones get a cancelled marker. */
    private fun postControlSuccess(
        result: MethodChannel.Result,
        generation: Int,
        value: Any
    ) {
        postResult(result) {
            if (isControlCurrent(generation)) {
                it.success(value)
            } else {
                it.success(mapOf("cancelled" to true))
            }
        }
    }

    private fun postControlFailure(
        result: MethodChannel.Result,
        generation: Int,
        code: String,
        error: Throwable
    ) {
        postResult(result) {
            // Only KcDlnaProtocolFailure supplies details to Dart. When the error has no message,
            // its class name is sent instead.
            if (isControlCurrent(generation)) {
                it.error(
                    code,
                    error.message ?: error.javaClass.simpleName,
                    (error as? KcDlnaProtocolFailure)?.diagnostics()
                )
            } else {
                it.success(mapOf("cancelled" to true))
            }
        }
    }

    /**
     * Devices are sorted by name ignoring case. Both flags mirror scanning.
     */
    private fun snapshot(): Map<String, Any?> {
        val list = devices.values.sortedBy { it.name.lowercase() }.map { it.toMap() }
        return mapOf(
            "started" to scanning,
            "activeScan" to scanning,
            "devices" to list
        )
    }

    /**
     * Digests the UTF-8 bytes of the value; loadDevice keeps the first 24 characters of the string
     * built here.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "".format(it) }

    /**
     * Safe to call more than once. disposed is set first so every later check fails. The
     * generation is then advanced to close any active control socket. Finally, shutdownNow
     * interrupts the workers, which ends their Thread.sleep calls.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        advanceControlGeneration()
        stopDiscovery()
        devices.clear()
        channel.setMethodCallHandler(null)
        worker.shutdownNow()
        discoveryWorker.shutdownNow()
    }

    companion object {
        /**
         * The Dart side must use this same channel name.
         */
        const val CHANNEL = "kingcinema/internal_dlna_cast"
        private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        private const val RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1"
        /**
         * A 512 KiB cap that applies to raw HTTP responses and to decoded chunked bodies.
         */
        private const val MAX_HTTP_BYTES = 524288
        /**
         * Limits how many distinct locations one scan remembers.
         */
        private const val MAX_SSDP_CANDIDATES = 32
        private const val SSDP_HOST = ""
        private const val SSDP_PORT = 1900
        /**
         * Searches are sent in this order in each round.
         */
        private val SSDP_SEARCH_TARGETS = listOf(
            "urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:schemas-upnp-org:device:MediaRenderer:2",
            AV_TRANSPORT,
            "",
            "upnp:rootdevice"
        )
        private val OPERATION_KEY = Regex("")
        private val MEDIA_TICKET = Regex("")
        private val STREAM_TOKEN = Regex("")
    }
}
