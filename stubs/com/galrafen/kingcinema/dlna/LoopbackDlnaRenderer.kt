// Stand-in for a DLNA MediaRenderer on the local network (a smart TV), run on this machine: it
// answers SSDP M-SEARCH on 127.0.0.1:1900 with a unicast reply to the sender, serves its device
// description, and the AVTransport and RenderingControl SOAP actions over HTTP on 127.0.0.1
// (ephemeral port), keeping transport state, media URI and volume. Its SSDP reply names the
// address it is given to advertise; a SOCKS5 CONNECT on its port is accepted and then served as
// HTTP, so a client whose proxy setting carries that address to loopback reaches it. Locations of
// other devices it is given are answered first, as their own replies would be. It stops on close()
// or after lifetimeMs.
package com.galrafen.kingcinema.dlna

import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class LoopbackDlnaRenderer(
    private val advertisedHost: String,
    private val friendlyName: String = "Loopback TV",
    private val durationSeconds: Long = 5400L,
    lifetimeMs: Long = 60_000L,
    private val otherLocations: List<String> = emptyList()
) : Closeable {
    /** Each SOAP request received: action and its argument text. */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    @Volatile var transportState = "NO_MEDIA_PRESENT"
    @Volatile var currentUri = ""
    /**
     * In this stub only SetAVTransportURI, Stop and Seek change the position, so RelTime stays
     * fixed while PLAYING. A real renderer's position advances during playback.
     */
    @Volatile var positionSeconds = 0L
    @Volatile var volume = 20
    @Volatile var searches = 0

    private val stopAt = System.currentTimeMillis() + lifetimeMs
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val http = ServerSocket(0, 16, loopback).apply { soTimeout = 200 }
    private val ssdp = DatagramSocket(null).apply {
        reuseAddress = true
        soTimeout = 200
        bind(InetSocketAddress(loopback, SSDP_PORT))
    }
    @Volatile private var open = true
    val port: Int get() = http.localPort
    val location: String get() = "http://$advertisedHost:$port/description.xml"

    init {
        thread(isDaemon = true, name = "dlna-ssdp") { ssdpLoop() }
        thread(isDaemon = true, name = "dlna-http") { httpLoop() }
    }

    private fun running() = open && System.currentTimeMillis() < stopAt

    private fun ssdpLoop() {
        val buffer = ByteArray(8192)
        while (running()) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                ssdp.receive(packet)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: Exception) {
                break
            }
            val text = String(packet.data, 0, packet.length, StandardCharsets.ISO_8859_1)
            if (!text.startsWith("M-SEARCH")) continue
            searches++
            val st = text.lines().firstOrNull { it.startsWith("ST:", true) }
                ?.substringAfter(':')?.trim() ?: DEVICE_TYPE
            // Every M-SEARCH is answered here, echoing its ST whatever it names, and no NOTIFY
            // announcements are sent. A UPnP device replies only for ssdp:all, upnp:rootdevice,
            // its UUID or the types it offers.
            for (answer in otherLocations + location) {
                val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                    "LOCATION: $answer\r\nSERVER: Linux/6 UPnP/1.0 LoopbackRenderer/1.0\r\n" +
                    "ST: $st\r\nUSN: uuid:$UDN::$st\r\n\r\n").toByteArray(StandardCharsets.ISO_8859_1)
                runCatching { ssdp.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
            }
        }
        runCatching { ssdp.close() }
    }

    private fun httpLoop() {
        while (running()) {
            val socket = try {
                http.accept()
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: Exception) {
                break
            }
            thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
        }
        runCatching { http.close() }
    }

    private fun serve(socket: Socket) {
        socket.soTimeout = 5000
        val input = DataInputStream(socket.getInputStream().buffered())
        input.mark(1)
        if (input.read() == SOCKS_VERSION) socksConnect(input, socket) else input.reset()
        val head = readHead(input).split("\r\n")
        val (method, path) = head.first().split(' ').let { it[0] to it.getOrElse(1) { "/" } }
        val headers = head.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0).also { input.readFully(it) }
        val (status, reply) = when {
            // Only the description is served here: the SCPD and event URLs it lists get 404, and
            // so does SUBSCRIBE. A UPnP device serves its service descriptions and accepts event
            // subscriptions.
            method == "GET" && path == "/description.xml" -> 200 to description()
            method == "POST" && path == AV_CONTROL_PATH -> soap(AV_TRANSPORT, headers, body)
            method == "POST" && path == RC_CONTROL_PATH -> soap(RENDERING_CONTROL, headers, body)
            else -> 404 to ""
        }
        val bytes = reply.toByteArray(StandardCharsets.UTF_8)
        val out = socket.getOutputStream()
        out.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\n" +
            "Content-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n").toByteArray(StandardCharsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    /** SOCKS5 without authentication: answers the greeting and a CONNECT request with success. */
    private fun socksConnect(input: DataInputStream, socket: Socket) {
        val out = socket.getOutputStream()
        input.skipBytes(input.readUnsignedByte())
        out.write(byteArrayOf(SOCKS_VERSION.toByte(), 0))
        out.flush()
        val request = ByteArray(4).also { input.readFully(it) }
        when (request[3].toInt()) {
            1 -> input.skipBytes(4)
            3 -> input.skipBytes(input.readUnsignedByte())
            4 -> input.skipBytes(16)
        }
        input.skipBytes(2)
        out.write(byteArrayOf(SOCKS_VERSION.toByte(), 0, 0, 1, 127, 0, 0, 1, 0, 0))
        out.flush()
    }

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val next = input.read()
            if (next < 0 || head.length > 16384) break
            head.append(next.toChar())
        }
        return head.toString().trimEnd()
    }

    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>$DEVICE_TYPE</deviceType><friendlyName>$friendlyName</friendlyName>
<manufacturer>Loopback</manufacturer><modelName>LR-1</modelName><UDN>uuid:$UDN</UDN><serviceList>
<service><serviceType>$AV_TRANSPORT</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<controlURL>$AV_CONTROL_PATH</controlURL><eventSubURL>/upnp/event/AVTransport</eventSubURL><SCPDURL>/AVTransport.xml</SCPDURL></service>
<service><serviceType>$RENDERING_CONTROL</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
<controlURL>$RC_CONTROL_PATH</controlURL><eventSubURL>/upnp/event/RenderingControl</eventSubURL><SCPDURL>/RenderingControl.xml</SCPDURL></service>
</serviceList></device></root>"""

    /** One SOAP action: the action comes from the SOAPACTION header, its arguments from the body's elements. */
    private fun soap(service: String, headers: Map<String, String>, body: ByteArray): Pair<Int, String> {
        val soapAction = headers["soapaction"].orEmpty().trim('"')
        val action = soapAction.substringAfter('#')
        val text = String(body, StandardCharsets.UTF_8)
        requests += action to text
        fun arg(name: String) =
            Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(text)?.groupValues?.get(1)
        if (soapAction.substringBefore('#') != service) return fault(401)
        if (arg("InstanceID") != "0") return fault(402)
        val out = synchronized(this) {
            when ("$service#$action") {
                "$AV_TRANSPORT#SetAVTransportURI" -> {
                    currentUri = arg("CurrentURI")?.takeIf { it.isNotBlank() } ?: return fault(402)
                    transportState = "STOPPED"
                    positionSeconds = 0L
                    ""
                }
                "$AV_TRANSPORT#Play" -> {
                    if (currentUri.isEmpty()) return fault(701)
                    transportState = "PLAYING"
                    ""
                }
                "$AV_TRANSPORT#Pause" -> {
                    if (transportState != "PLAYING") return fault(701)
                    transportState = "PAUSED_PLAYBACK"
                    ""
                }
                "$AV_TRANSPORT#Stop" -> {
                    if (currentUri.isEmpty()) return fault(701)
                    transportState = "STOPPED"
                    positionSeconds = 0L
                    ""
                }
                "$AV_TRANSPORT#Seek" -> {
                    if (arg("Unit") !in setOf("REL_TIME", "ABS_TIME")) return fault(402)
                    positionSeconds = parseTime(arg("Target").orEmpty()) ?: return fault(711)
                    ""
                }
                "$AV_TRANSPORT#GetTransportInfo" ->
                    "<CurrentTransportState>$transportState</CurrentTransportState>" +
                        "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
                "$AV_TRANSPORT#GetPositionInfo" ->
                    "<Track>1</Track><TrackDuration>${formatTime(durationSeconds)}</TrackDuration>" +
                        "<TrackURI>$currentUri</TrackURI><RelTime>${formatTime(positionSeconds)}</RelTime>" +
                        "<AbsTime>${formatTime(positionSeconds)}</AbsTime>"
                "$RENDERING_CONTROL#SetVolume" -> {
                    volume = arg("DesiredVolume")?.toIntOrNull()?.takeIf { it in 0..100 } ?: return fault(402)
                    ""
                }
                "$RENDERING_CONTROL#GetVolume" -> "<CurrentVolume>$volume</CurrentVolume>"
                else -> return fault(401)
            }
        }
        return 200 to envelope("<u:${action}Response xmlns:u=\"$service\">$out</u:${action}Response>")
    }

    private fun fault(code: Int) = 500 to envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "</UPnPError></detail></s:Fault>"
    )

    private fun envelope(inner: String) =
        "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$inner</s:Body></s:Envelope>"

    private fun parseTime(value: String): Long? {
        val parts = value.substringBefore('.').split(':').map { it.toLongOrNull() ?: return null }
        return if (parts.size == 3) parts[0] * 3600 + parts[1] * 60 + parts[2] else null
    }

    private fun formatTime(seconds: Long) =
        "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)

    override fun close() {
        open = false
        runCatching { http.close() }
        runCatching { ssdp.close() }
    }

    companion object {
        const val SSDP_PORT = 1900
        const val DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        const val RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1"
        private const val AV_CONTROL_PATH = "/upnp/control/AVTransport"
        private const val RC_CONTROL_PATH = "/upnp/control/RenderingControl"
        private const val UDN = "5f1e0c2a-loopback-renderer"
        private const val SOCKS_VERSION = 5
    }
}
