package com.galrafen.kingcinema.app

import com.galrafen.kingcinema.dlna.LoopbackDlnaRenderer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * kingcinema/internal_dlna_cast from the Dart end against the loopback renderer. The code talks only
 * to private-network receivers, so the renderer advertises a LAN address and the JVM's proxy setting
 * carries that address (only) to the renderer's port on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class KcCastDlnaTest {
    private val channel = "kingcinema/internal_dlna_cast"
    private lateinit var renderer: LoopbackDlnaRenderer
    private val previousProxy = ProxySelector.getDefault()

    @Before
    fun startRenderer() {
        // A second device answers first, but its description can't be fetched (nothing listens).
        renderer = LoopbackDlnaRenderer(LAN_HOST, otherLocations = listOf("http://$DOWN_HOST:80/description.xml"))
        val closedPort = ServerSocket(0).use { it.localPort }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == LAN_HOST) listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", renderer.port)))
                else if (uri.host == DOWN_HOST) listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", closedPort)))
                else previousProxy?.select(uri) ?: listOf(Proxy.NO_PROXY)

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }

    @After
    fun stopRenderer() {
        ProxySelector.setDefault(previousProxy)
        renderer.close()
    }

    @Test
    fun discoversTheRendererAndControlsPlayback() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = KcCastDart(controller.get().flutterEngine)
        val changes = dart.listen(channel)

        val started = dart.call(channel, "startDiscovery") as Map<*, *>
        assertEquals(true, started["started"])
        assertEquals(true, (dart.call(channel, "getState") as Map<*, *>)["activeScan"])
        // The SSDP host "" resolves to this machine, where the renderer answers; its reply carries no
        // relevance fields the code reads (hidden names), so the location loads after the search window.
        idleUntil(15_000) { changes.any { (it.arguments as Map<*, *>)["started"] == false } }
        assertTrue(renderer.searches >= 10)
        val device = ((changes.last().arguments as Map<*, *>)["devices"] as List<*>).single() as Map<*, *>
        assertEquals("Loopback TV", device["name"])
        assertEquals("LR-1", device["model_name"])
        assertEquals(true, device["supports_volume"])
        val id = device[""]
        assertEquals(true, dart.call(channel, "stopDiscovery"))
        assertEquals(false, (dart.call(channel, "getState") as Map<*, *>)["started"])

        val media = mapOf(
            "deviceId" to id, "url" to MEDIA, "trustedBase" to "https://media.kingcinema.test/",
            "directMedia" to true, "title" to "Film"
        )
        val wrongMime = dart.call(channel, "play", media + ("mimeType" to "video/mp4"))
        assertEquals("invalid_ticket", (wrongMime as KcCastDart.Failure).code)
        val played = dart.call(channel, "play", media + ("mimeType" to "application/x-mpegURL"))
        assertEquals(mapOf("played" to true, "deviceId" to id), played)
        assertEquals(MEDIA, renderer.currentUri)
        assertEquals("PLAYING", renderer.transportState)

        val target = mapOf("deviceId" to id)
        assertEquals(true, dart.call(channel, "pause", target))
        assertEquals("PAUSED_PLAYBACK", renderer.transportState)
        assertEquals(true, dart.call(channel, "resume", target))
        assertEquals("PLAYING", renderer.transportState)
        assertEquals(mapOf("volume" to 100), dart.call(channel, "setVolume", target + ("volume" to 150)))
        assertEquals(100, renderer.volume)
        val status = dart.call(channel, "status", target) as Map<*, *>
        assertEquals("PLAYING", status["state"])
        assertEquals("OK", status["transport_status"])
        assertEquals(5400L, status["duration_seconds"])
        assertEquals(100, status["volume"])

        // The time format is a hidden string: the renderer gets an empty REL_TIME target (711), and
        // the ABS_TIME retry no longer carries its arguments (402).
        val seek = dart.call(channel, "seek", target + ("positionSeconds" to 60)) as KcCastDart.Failure
        assertEquals("dlna_seek_failed", seek.code)
        assertEquals(mapOf("stage" to "Seek", "http_status" to 500, "upnp_code" to 402, "transport_state" to ""), seek.details)
        assertEquals("<Target></Target>", Regex("<Target>.*</Target>").find(renderer.requests.last { it.first == "Seek" && "REL_TIME" in it.second }.second)?.value)

        // cancelPending supersedes the operation in flight: its reply is the cancelled marker.
        val pending = dart.send(channel, "status", target)
        assertEquals(true, dart.call(channel, "cancelPending"))
        idleUntil(10_000) { pending.done }
        assertEquals(mapOf("cancelled" to true), pending.value)

        assertEquals(true, dart.call(channel, "stop", target))
        assertEquals("STOPPED", renderer.transportState)
        assertEquals(false, dart.call(channel, "stop", mapOf("deviceId" to "gone")))
        assertEquals("device_gone", (dart.call(channel, "pause", mapOf("deviceId" to "gone")) as KcCastDart.Failure).code)
        controller.pause().stop().destroy()
    }

    private companion object {
        const val LAN_HOST = "192.168.57.20"
        const val DOWN_HOST = "192.168.57.21"
        const val MEDIA = "https://media.kingcinema.test/movies/film.m3u8"
    }
}
