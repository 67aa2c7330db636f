/*
 * Checks the rules under the video cache, prefetch and proxy code through direct calls with exact
 * expected values. It covers header opt-ins and cacheable hosts, prefetch budgets and windows,
 * startup hint parsing, a throughput meter driven by Robolectric's clock, a cache evictor that
 * protects some spans, proxy validators and a retry policy.
 */
package io.flutter.plugins.videoplayer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import app.media.proxy.NoRetryErrorPolicy
import app.media.proxy.TopPathRewriteValidator
import app.media.proxy.YoutubeAudioUrlValidator
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/** The rules the cache, prefetch and proxy jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class KcVideoRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun cachePolicyHeadersAndHosts() {
        // A value of " 1 " opts in after trimming, while "true" does not.
        assertTrue(NativeMediaCachePolicy.hasOptIn(mapOf("x-kc-native-media-cache" to " 1 ")))
        assertFalse(NativeMediaCachePolicy.hasOptIn(mapOf("X-KC-Native-Media-Cache" to "true")))
        // Both X-KC headers are removed whatever their case, and other headers pass through
        // unchanged.
        assertEquals(mapOf("Referer" to "r"), NativeMediaCachePolicy.strippedHeaders(
            mapOf("X-KC-Native-Media-Cache" to "1", "x-kc-reels-cached-start" to "0,0,0", "Referer" to "r")))
        // linkedMapOf puts the invalid -1 first, yet the result is 480, taken from the spaced
        // lower-case spelling.
        assertEquals(480, NativeMediaCachePolicy.adaptiveFloorHeight(
            linkedMapOf("X-KC-Reels-Adaptive-Floor" to "-1", "x-kc-reels-adaptive-floor" to " 480")))
        assertFalse(NativeMediaCachePolicy.memoryConstrained(mapOf("X-KC-Reels-Memory-Constrained" to " 1")))
        assertTrue(NativeMediaCachePolicy.exactVideoSize(mapOf("x-kc-reels-exact-video-size" to "1")))
        val cacheable = listOf("https://media.mediaorigin.example/v/a.mp4", "https://x.videodelivery.net/v.m3u8",
            "https://app.mediaorigin.example/R2/a.mp4", "https://b.r2.dev/apis/x.m3u8")
        val refused = listOf("http://media.mediaorigin.example/v/a.mp4", "https://xvideodelivery.net/v.m3u8",
            "https://app.mediaorigin.example/v/a.mp4", "https://media.mediaorigin.example/v/extractor_1.mp4",
            "https://media.mediaorigin.example/v/api/x.m3u8", "https://media.mediaorigin.example/watch.php")
        // Only HTTPS passes, and videodelivery.net must be a whole domain label. The app host's
        // /R2/ path passes while its /v/ path fails, and extractor_ names, /api/ paths and .php
        // pages are refused.
        assertEquals(cacheable, (cacheable + refused).filter { NativeMediaCachePolicy.isCacheableUri(URI(it)) })
        // A cacheable URL still needs the opt-in header: with no headers the cache is not used.
        assertFalse(NativeMediaCachePolicy.shouldUseCache(URI(cacheable[0]), emptyMap()))
    }

    @Test
    fun prefetchPolicyAndStartupHints() {
        val mib = 1024L * 1024L
        // null falls back to 16 MiB, 0 is raised to 1, 1e12 gives 16 MiB and 2.9 truncates to 2.
        assertEquals(listOf(16 * mib, 1L, 16 * mib, 2L), listOf(null, 0, 1e12, 2.9)
            .map { NativeMediaPrefixPrefetchPolicy.boundedGenerationBytes(it) })
        assertEquals(3 * mib, NativeMediaPrefixPrefetchPolicy.boundedPerItemBytes(null))
        // NaN and 0 give 5, the same as 2 Mbit/s, while 1 Mbit/s gives 3, and 8 and 30 give 7 and
        // 10.
        assertEquals(listOf(5, 5, 3, 5, 7, 10), listOf(Double.NaN, 0.0, 1.0, 2.0, 8.0, 30.0)
            .map { NativeMediaPrefixPrefetchPolicy.windowForMegabits(it) })
        // At 18 Mbit/s rank 0 gets 3 MiB and rank 1 gets 2 MiB. At 8 Mbit/s (rank 2) and 7 Mbit/s
        // (rank 0), each gets 1.5 MiB.
        assertEquals(listOf(3 * mib, 2 * mib, 3 * mib / 2, 3 * mib / 2), listOf(18.0 to 0, 18.0 to 1, 8.0 to 2, 7.0 to 0)
            .map { NativeMediaPrefixPrefetchPolicy.bytesForRank(it.first, it.second) })
        assertEquals(listOf(true, false, false), listOf(" HLS ", "mp4", null).map { NativeMediaPrefixPrefetchPolicy.isHlsKind(it) })
        // 720 starts at exactly 4 Mbit/s, and 3.9 gives 480.
        assertEquals(listOf(720, 480), listOf(4.0, 3.9).map { NativeMediaPrefixPrefetchPolicy.preferredHlsHeight(it) })
        // Only the first hint parses. The two- and three-field hints are short, and the other two
        // five-field hints fail as well.
        val hints = listOf("4000,640,360,5250,0", "4000,0,0,5000,-1", "0,0,0,0,1", "1,2", "0,640,0")
        assertEquals(listOf(true, false, false, false, false), hints.map { CachedHlsStartup.Options.parse(it) != null })
    }

    @Test
    fun networkBudgetMeasuresFreshNetworkTransfers() {
        val budget = NativeMediaNetworkBudget()
        val source = ByteArrayDataSource(ByteArray(1))
        val spec = DataSpec(Uri.EMPTY)
        // This moves Robolectric's system clock, which the budget's timings follow, as the exact
        // results below show.
        fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        assertNull(budget.recentMegabits())
        budget.onTransferStart(source, spec, false)
        advance(200)
        budget.onBytesTransferred(source, spec, false, 1 shl 20)
        assertNull("local reads are not measured", budget.recentMegabits())
        budget.onTransferStart(source, spec, true)
        advance(100)
        budget.onBytesTransferred(source, spec, true, 100_000)
        assertNull("under 128 KiB", budget.recentMegabits())
        advance(100)
        // 100 000 + 162 144 = 262 144 bytes in 200 ms, and 262 144 × 8 / 0.2 s = 10 485 760 bit/s,
        // so the reading is 10.48576 with a megabit of 10^6 bits.
        budget.onBytesTransferred(source, spec, true, 162_144)
        assertEquals(10.48576, budget.recentMegabits()!!, 1e-9)
        advance(50)
        // This 51 200-byte tail ends the transfer below 64 KiB, so it adds no sample.
        budget.onBytesTransferred(source, spec, true, 50 * 1024)
        budget.onTransferEnd(source, spec, true)
        assertEquals("a tail under 64 KiB is dropped", 10.48576, budget.recentMegabits()!!, 1e-9)
        budget.onTransferStart(source, spec, true)
        advance(100)
        // 262 144 bytes in 100 ms is 20.97152 Mbit/s, blended as 35 % new and 65 % previous.
        budget.onBytesTransferred(source, spec, true, 262_144)
        assertEquals(20.97152 * 0.35 + 10.48576 * 0.65, budget.recentMegabits()!!, 1e-9)
        advance(30_001)
        assertNull("stale after 30 s", budget.recentMegabits())
    }

    @Test
    fun evictorKeepsPlaybackAndStartupSpansAndEvictsOldestFirst() {
        // Ten 100-byte entries, a to j, reach the 1000 bytes given to the evictor before any span
        // is retained.
        val evictor = ReelsStartupCacheEvictor(1000)
        val cache = SimpleCache(File(context.cacheDir, "evict"), evictor, StandaloneDatabaseProvider(context))
        fun put(key: String) {
            // The hole span holds the key's write lock while CacheDataSink writes one 100-byte
            // span under that key.
            val hole = cache.startReadWrite(key, 0, 100)
            CacheDataSink(cache, C.LENGTH_UNSET.toLong()).run {
                open(DataSpec.Builder().setUri("https://h/$key").setKey(key).setLength(100).build())
                write(ByteArray(100), 0, 100)
                close()
            }
            cache.releaseHoleSpan(hole)
        }
        ('a'..'j').forEach { put("$it") }
        evictor.retain("reel-b", cache.getCachedSpans("b").toList(), false)
        evictor.retain("reel-fg", cache.getCachedSpans("f").toList() + cache.getCachedSpans("g"), false)
        evictor.retainPlaybackResource(cache, "d")
        ('k'..'o').forEach { put("$it") }
        // b is a startup within a tenth of the cache, d is playing; f and g asked more than a tenth.
        assertEquals(listOf("a", "c", "e", "f"), ('a'..'o').map { "$it" }.filter { cache.getCachedSpans(it).isEmpty() })
        // SimpleCache locks its folder, so the instance is released before the test ends.
        cache.release()
    }

    @Test
    fun proxyRulesInTheBuild() {
        // An empty replacement is accepted, while a ".." replacement and a map of five entries
        // throw.
        TopPathRewriteValidator.validateTopPathRewrites(mapOf("v1" to "v2", "cdn" to ""))
        assertThrows(IllegalArgumentException::class.java) {
            TopPathRewriteValidator.validateTopPathRewrites(mapOf("v1" to ".."))
        }
        assertThrows(IllegalArgumentException::class.java) {
            TopPathRewriteValidator.validateTopPathRewrites((1..5).associate { "k$it" to "v" })
        }
        val query = "id=7&ip=1.2.3.4&expire=99&source=youtube&c=WEB"
        val video = "https://r1.googlevideo.com/videoplayback?$query&mime=video%2Fmp4"
        val audio = "https://r2.googlevideo.com/videoplayback?$query&mime=audio%2Fmp4"
        val header = "X-KC-YouTube-Audio-Url"
        // An audio URL with the same query fields as the video URL is returned as given. With no
        // headers the result is null.
        assertEquals(audio, YoutubeAudioUrlValidator.validate(video, mapOf(header to audio)))
        assertNull(YoutubeAudioUrlValidator.validate(video, null))
        val error = assertThrows(IllegalArgumentException::class.java) {
            // The lower-case header name is still read, since a changed expire value throws
            // mismatched_youtube_audio instead of giving null.
            YoutubeAudioUrlValidator.validate(video, mapOf(header.lowercase() to audio.replace("expire=99", "expire=98")))
        }
        assertEquals("mismatched_youtube_audio", error.message)

        val main = Uri.parse("https://media.mediaorigin.example/v/a.mp4")
        val policy = NoRetryErrorPolicy(main)
        fun delay(uri: Uri, code: Int) = policy.getRetryDelayMsFor(LoadErrorInfo(
            LoadEventInfo(1, DataSpec(uri), 0), MediaLoadData(C.DATA_TYPE_MEDIA),
            InvalidResponseCodeException(code, null, null, emptyMap(), DataSpec(uri), ByteArray(0)), 3))
        // A 404 on the main URI is not retried (TIME_UNSET). A 500 on it, or a 404 on another URI,
        // waits 2000 ms.
        assertEquals(listOf(C.TIME_UNSET, 2000L, 2000L),
            listOf(delay(main, 404), delay(main, 500), delay(Uri.parse("https://media.mediaorigin.example/v/b.mp4"), 404)))
    }
}
