/*
 * Robolectric tests that launch MainActivity and drive four of its native parts through the
 * engine's channels: Cast route discovery and selection, network change monitoring, story video
 * thumbnail extraction, and the screen-off flag. Each test gets an activity set up in launch and
 * destroyed in close, and reaches the channels only through KcCastDart, whose call returns a reply
 * or a Failure and whose listen records incoming method calls. A test route provider and
 * Robolectric shadows stand in for platform services, and the tests idle the main looper wherever
 * a reply or callback is delivered on it.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteDiscoveryRequest
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/** The cast, network and thumbnail channels and the screen-off receiver, as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class KcCastChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so every test builds its own activity
     * controller.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var dart: KcCastDart

    @Before
    fun launch() {
        // The app-wide router outlives a test, while the platform router and receivers it holds are
        // reset after each: each test starts with a fresh one.
        MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
        // setup drives the activity to resumed, and during creation MainActivity's
        // configureFlutterEngine joins the channels and registers the screen-off receiver that the
        // tests rely on.
        controller.setup()
        // Read only after setup, since the engine is created with the activity.
        dart = KcCastDart(controller.get().flutterEngine)
    }

    @After
    fun close() {
        // Destroying the activity lets MainActivity run its disposers and unregister its receiver
        // before the next test.
        controller.pause().stop().destroy()
    }

    /** A Cast route provider as Play services would publish one: routes appear once discovery is requested. */
    private class CastRouteProvider(context: Context) : MediaRouteProvider(context) {
        /**
         * Holds the route id whose controller was last selected; it stays empty until onSelect
         * runs.
         */
        var selected = ""

        override fun onDiscoveryRequestChanged(request: MediaRouteDiscoveryRequest?) {
            // A null request publishes nothing, so routes appear only once discovery is asked for.
            if (request == null) return
            val filter = IntentFilter().apply {
                addCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
            }
            // Route ids get a "route-" prefix while the CastDevice keeps the bare id, so the test
            // can tell the device id the channel reports from the route id the router selects.
            fun route(id: String, name: String, enabled: Boolean) = MediaRouteDescriptor.Builder("route-$id", name)
                .addControlFilter(filter).setEnabled(enabled).setDescription("Ready to cast")
                .setExtras(Bundle().also { CastDevice(id, name, "Chromecast", "1.56").putInBundle(it) })
                .build()
            // Three routes: an enabled Cast route, a disabled one, and one without CastDevice
            // extras; only the first is expected in the device list.
            setDescriptor(MediaRouteProviderDescriptor.Builder().addRoute(route("cast-1", "Living room", true))
                .addRoute(route("cast-2", "Bedroom", false))
                .addRoute(MediaRouteDescriptor.Builder("plain", "No Cast extras").addControlFilter(filter).build())
                .build())
        }

        override fun onCreateRouteController(routeId: String) = object : RouteController() {
            override fun onSelect() { selected = routeId }
        }
    }

    @Test
    fun nativeCastDiscoveryListsAndSelectsCastRoutes() {
        val channel = "kingcinema/native_cast_discovery"
        // Listening starts before the provider is added, so no change event is missed.
        val changes = dart.listen(channel)
        val provider = CastRouteProvider(app)
        MediaRouter.getInstance(app).addProvider(provider)
        val started = dart.call(channel, "startDiscovery") as Map<*, *>
        assertEquals(true, started["activeScan"])
        assertEquals("CC1AD845", started["receiverApplicationId"])
        idleUntil(5_000) { changes.any { ((it.arguments as Map<*, *>)["devices"] as List<*>).isNotEmpty() } }
        // single() fails unless exactly one of the three routes is listed.
        val device = ((dart.call(channel, "getState") as Map<*, *>)["devices"] as List<*>).single() as Map<*, *>
        assertEquals("cast-1", device["id"])
        assertEquals("Living room", device["name"])
        assertEquals("Ready to cast", device["status_text"])

        assertEquals(mapOf("selected" to true, "deviceId" to "cast-1"), dart.call(channel, "selectDevice", mapOf("deviceId" to "cast-1")))
        // The selection reply comes back at once, but the provider's onSelect runs on the main
        // looper, so it is idled before selected is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("route-cast-1", provider.selected)
        // A disabled route is not listed, so it is gone for selection like an unknown one.
        assertEquals("device_gone", (dart.call(channel, "selectDevice", mapOf("deviceId" to "cast-2")) as Map<*, *>)["reason"])
        // A whitespace-only id gets its own reason, empty_device_id, rather than device_gone.
        assertEquals("empty_device_id", (dart.call(channel, "selectDevice", mapOf("deviceId" to " ")) as Map<*, *>)["reason"])
        assertEquals(true, dart.call(channel, "stopDiscovery"))
        // After stopDiscovery the state reports started as false.
        assertEquals(false, (dart.call(channel, "getState") as Map<*, *>)["started"])
    }

    @Test
    fun networkMonitorReportsAConnectivityChange() {
        val channel = "kingcinema/network_change"
        val changes = dart.listen(channel)
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val first = dart.call(channel, "startNetworkMonitor") as Map<*, *>
        assertEquals(64, (first["fingerprint"] as String).length)
        // Starting the monitor registers exactly one network callback with the
        // ConnectivityManager.
        assertEquals(1, shadowOf(manager).networkCallbacks.size)

        // The active network turns into Wi-Fi behind a VPN; the platform calls the registered callback.
        val network = manager.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(network, caps)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
        // Runs main-looper work scheduled up to 300 ms ahead before waiting for the change event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        idleUntil(5_000) { changes.isNotEmpty() }
        // single() requires one change event, even though two transports were added.
        val changed = changes.single().arguments as Map<*, *>
        assertEquals("networkChanged", changes.single().method)
        // Transports are listed Wi-Fi first, then VPN.
        assertEquals(listOf("wifi", "vpn"), changed["transports"])
        assertNotEquals(first["fingerprint"], changed["fingerprint"])
        // The snapshot taken afterwards carries the same fingerprint as the change event.
        assertEquals(changed["fingerprint"], (dart.call(channel, "getNetworkSnapshot") as Map<*, *>)["fingerprint"])

        assertEquals(true, dart.call(channel, "stopNetworkMonitor"))
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
        // With no network at all, the snapshot says so instead of failing.
        shadowOf(manager).clearAllNetworks()
        val none = dart.call(channel, "getNetworkSnapshot") as Map<*, *>
        assertEquals(listOf(false, "", emptyList<String>()), listOf(none["available"], none["networkId"], none["transports"]))
    }

    @Test
    fun storyThumbnailExtractsABoundedJpeg() {
        val channel = "kingcinema/story_video_thumbnail"
        // The bytes are arbitrary; duration, size and frame come from the shadow retriever, keyed
        // by path.
        val video = File(app.cacheDir, "story.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val path = video.canonicalPath
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "9000")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        // The frame sits at 1_000_000 microseconds, one second into the 9000 ms video, scaled to
        // 720 by 405.
        ShadowMediaMetadataRetriever.addScaledFrame(
            DataSource.toDataSource(path), 1_000_000L, 720, 405, Bitmap.createBitmap(720, 405, Bitmap.Config.ARGB_8888)
        )
        // maxDimension 2000 is larger than the 1920 width, and the reply carries the registered
        // frame's 720 by 405 size.
        val thumbnail = dart.call(channel, "extract", mapOf("path" to path, "maxDimension" to 2000)) as Map<*, *>
        assertEquals(720, thumbnail["width"])
        assertEquals(405, thumbnail["height"])
        assertEquals("image/jpeg", thumbnail["mimeType"])
        val jpeg = File(thumbnail["path"] as String)
        // The JPEG must exist on disk and its length must equal the reported bytes.
        assertTrue(jpeg.isFile && jpeg.length() == thumbnail["bytes"])

        // A blank path fails with bad_source before any file is read.
        assertEquals("bad_source", (dart.call(channel, "extract", mapOf("path" to " ")) as KcCastDart.Failure).code)
        // A path to a file never written fails with thumbnail_unavailable.
        val missing = dart.call(channel, "extract", mapOf("path" to File(app.cacheDir, "none.mp4").path)) as KcCastDart.Failure
        assertEquals("thumbnail_unavailable" to "Video is not readable", missing.code to missing.message)
    }

    @Test
    fun screenOffBroadcastSetsTheAppOpenFlag() {
        // The flag is a static shared by all tests, so it is reset first.
        MainActivity.screenOffSinceAppOpenCheck.set(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        // A screen-on broadcast leaves the flag unset.
        assertFalse(MainActivity.screenOffSinceAppOpenCheck.get())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // Only the screen-off broadcast, delivered once the main looper is idled, sets it.
        assertTrue(MainActivity.screenOffSinceAppOpenCheck.get())
    }
}
