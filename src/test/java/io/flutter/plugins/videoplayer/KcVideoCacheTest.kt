/*
 * Plays media through NativeMediaCache's shared playback data source, against the local HTTPS
 * media server and its hostname-rewriting client. It checks that a second read comes from the
 * cache, the cached range, length and prefix queries, the stored HLS manifest, and reel startup
 * records. It also checks cached MP4 and HLS start plans and the playlist parser that favours the
 * planned rendition. Finally it confirms that a redirect off the host list, a wrong opt-in value
 * and plain http are not cached.
 */
package io.flutter.plugins.videoplayer

import androidx.media3.datasource.cache.CacheSpan
import androidx.media3.datasource.okhttp.OkHttpDataSource
import io.flutter.plugins.videoplayer.KcVideoMediaServer.Companion.OPT_IN
import io.flutter.plugins.videoplayer.KcVideoMediaServer.Companion.mp4
import io.flutter.plugins.videoplayer.KcVideoMediaServer.Companion.readAll
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** NativeMediaCache's shared playback cache and the cached start plans, run as the plugin calls them. */
@RunWith(RobolectricTestRunner::class)
class KcVideoCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = KcVideoMediaServer()
    /**
     * Built on the server's client so the placeholder hosts resolve to loopback and the test
     * certificate is trusted.
     */
    private val upstream = OkHttpDataSource.Factory(server.client)

    @After
    fun stop() = server.close()

    /**
     * Opts in with the header value "1" and reads the whole resource. The non-null assertion means
     * the URL must be one the cache accepts.
     */
    private fun play(url: String) =
        readAll(NativeMediaCache.sharedPlaybackFactory(context, url, mapOf(OPT_IN to "1"), upstream)!!, url)

    @Test
    fun sharedPlaybackCacheServesSecondReadAndKeepsReelStart() {
        val clip = mp4()
        server.files["/v/clip.mp4"] = clip
        server.hls("/h")
        val mp4Url = server.url("/v/clip.mp4")
        assertArrayEquals(clip, play(mp4Url))
        assertArrayEquals(clip, play(mp4Url))
        // Two full plays cause one request to the server, so the second play was served entirely
        // from the cache.
        assertEquals("second read is served from the cache", 1, server.hits("/v/clip.mp4"))
        val spans = ArrayList<CacheSpan>()
        // Asks from byte 1000 with a length of -1, which leaves the end unbounded. The spans list
        // receives the cached pieces.
        assertTrue(NativeMediaCache.cachedRange(context, mp4Url, 1000, -1, spans))
        assertTrue(spans.isNotEmpty())
        assertEquals(clip.size.toLong(), NativeMediaCache.cachedContentLength(context, mp4Url))
        // The answer is capped at the 4096 bytes asked for, although the whole clip is cached.
        assertEquals(4096L, NativeMediaCache.cachedPrefixBytes(context, mp4Url, 4096))

        val playlist = server.url("/h/index.m3u8")
        val body = String(play(playlist))
        (0 until 3).forEach { play(server.url("/h/seg$it.ts")) }
        val manifest = NativeMediaCache.readCachedManifest(context, playlist)!!
        assertEquals(body, manifest["body"])

        val hlsStart = NativeMediaCache.findReelStartup(context, playlist, 0, 0, false)!!
        assertEquals(6000L, hlsStart["cached_until_ms"])
        val mp4Start = NativeMediaCache.findReelStartup(context, mp4Url, 0, 0, false)!!
        // The default clip is 30 samples of 100 ms, 3000 ms in all; at least 1250 ms must count as
        // cached from the start.
        assertTrue((mp4Start["cached_until_ms"] as Long) >= 1250L)
        NativeMediaCache.retainReelStart(context, playlist, 0, false, false)
        NativeMediaCache.retainReelStart(context, mp4Url, 0, false, false)
        // Reads the evictor's private "startups" map by reflection, so renaming that field breaks
        // this test.
        val startups = ReelsStartupCacheEvictor::class.java.getDeclaredField("startups")
            .apply { isAccessible = true }.get(NativeMediaCache.getStartupEvictor()) as Map<*, *>
        assertTrue(startups.keys.containsAll(listOf(playlist, mp4Url)))
    }

    @Test
    fun cachedStartsArePlannedFromCachedDataOnly() {
        // 40 samples of 100 ms make a 4000 ms clip.
        server.files["/v/seek.mp4"] = mp4(samples = 40)
        val mp4Url = server.url("/v/seek.mp4")
        assertNull("nothing cached yet", CachedMp4Startup.find(context, mp4Url, 0, null))
        play(mp4Url)
        val spans = ArrayList<CacheSpan>()
        // Starting at 2000 ms, the plan must keep that position and report cached data to at least
        // 3250 ms.
        val seek = CachedMp4Startup.find(context, mp4Url, 2000, spans)!!
        assertEquals(2000L, seek["position_ms"])
        assertTrue((seek["cached_until_ms"] as Long) >= 3250L)
        assertTrue(spans.isNotEmpty())
        // At 3000 ms only 1000 ms remain, which is refused as too near the end.
        assertNull("start too near the end", CachedMp4Startup.find(context, mp4Url, 3000, null))

        server.hls("/m/lo")
        server.hls("/m/hi")
        server.files["/m/master.m3u8"] = ("#EXTM3U\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\nhi/index.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=854x480\nlo/index.m3u8\n").toByteArray()
        val master = server.url("/m/master.m3u8")
        play(master)
        play(server.url("/m/lo/index.m3u8"))
        // The master and the low-rendition playlist are cached but no segment is, so there is no
        // plan.
        assertNull("rendition segments not cached", CachedHlsStartup.find(context, master, 0, 0))
        play(server.url("/m/lo/seg0.ts"))
        val plan = CachedHlsStartup.find(context, master, 0, 0)!!
        // Variant index 1 is the 480p entry, second in the master. One cached 2 s segment gives
        // 2000 ms.
        assertEquals("[854, 480, 1, 2000]", listOf(plan["width"], plan["height"], plan["variant_index"], plan["cached_until_ms"]).toString())
        // From 1000 ms with only segment 0 cached, the plan is refused.
        assertNull("mid-stream start past the cached run", CachedHlsStartup.find(context, master, 1000, 0))

        // The player's playlist parser puts the planned rendition first.
        val options = CachedHlsStartup.Options.parse("0,854,480,2000,1")!!
        val parsed = CachedHlsStartup.playlistFactory(options, 0, 1280).createPlaylistParser()
            .parse(android.net.Uri.parse(master), server.files["/m/master.m3u8"]!!.inputStream())
        // The master lists 720p first, yet after parsing the 480p variant leads.
        assertEquals(480, (parsed as androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist).variants[0].format.height)
        assertTrue(options.prefers(parsed.variants[0].format))
    }

    @Test
    fun redirectOffTheAllowListIsPlayedUncached() {
        server.files["/v/clip.mp4"] = mp4(samples = 5)
        // The redirect target is on OTHER_HOST, so the media is fetched from a host off the allow
        // list.
        server.redirects["/v/moved.mp4"] = server.url("/v/clip.mp4", KcVideoMediaServer.OTHER_HOST)
        val moved = server.url("/v/moved.mp4")
        // The redirected bytes still play in full, although nothing is kept, as the next two lines
        // show.
        assertEquals(server.files["/v/clip.mp4"]!!.size, play(moved).size)
        assertEquals(-1L, NativeMediaCache.cachedContentLength(context, moved))
        assertFalse(NativeMediaCache.cachedRange(context, moved, 0, 1, null))
        // The opt-in header must be exactly "1"; "true" gives no factory.
        assertNull("not opted in", NativeMediaCache.sharedPlaybackFactory(context, moved, mapOf(OPT_IN to "true"), upstream))
        assertNull("plain http", NativeMediaCache.sharedPlaybackFactory(context, moved.replace("https", "http"), mapOf(OPT_IN to "1"), upstream))
    }
}
