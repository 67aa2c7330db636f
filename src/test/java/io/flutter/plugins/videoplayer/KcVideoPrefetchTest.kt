/*
 * Runs a media prefix prefetcher against a local media server and checks three things: the
 * per-generation counters it reports, the startup entries it leaves in the cache, and how often
 * each file was requested. item and job turn server paths into the job maps the prefetcher takes.
 * One test walks replace, append, retryPending, moveWindow and cancel on one generation. The other
 * covers an HLS fallback and older generations.
 */
package io.flutter.plugins.videoplayer

import io.flutter.plugins.videoplayer.KcVideoMediaServer.Companion.mp4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** NativeMediaPrefixPrefetcher driven as the plugin drives it, against the loopback media host. */
@RunWith(RobolectricTestRunner::class)
class KcVideoPrefetchTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, file table and
     * prefetcher.
     */
    private val server = KcVideoMediaServer()
    private val prefetcher = NativeMediaPrefixPrefetcher(context, server.client)

    @After
    fun stop() {
        prefetcher.shutdown()
        server.close()
    }

    /**
     * A null fallback still puts the fallback_url key in the map, with a null value.
     */
    private fun item(path: String, rank: Int, kind: String = "mp4", fallback: String? = null) =
        mapOf("url" to server.url(path), "kind" to kind, "preparation_rank" to rank,
            "fallback_url" to fallback?.let { server.url(it) })

    private fun job(generation: Long, vararg items: Map<String, Any?>) =
        mapOf("generation" to generation, "candidates" to items.toList())

    private fun status(generation: Long, vararg keys: String): List<Any?> {
        // awaitIdle is called before the counters are read. The !! fails the test when status
        // gives null for the generation.
        prefetcher.awaitIdle(20_000)
        val status = prefetcher.status(generation)!!
        return keys.map { status[it] }
    }

    @Test
    fun replaceAppendMoveWindowRetryAndCancel() {
        server.files["/p/a.mp4"] = mp4()
        server.files["/p/e.mp4"] = mp4(samples = 20)
        server.hls("/p/b")
        // c.mp4 is never put on the server, so it is the one failure: 1 ready, 1 failed, none
        // pending, 2 candidates.
        prefetcher.replace(job(1, item("/p/a.mp4", 0), item("/p/c.mp4", 1)))
        assertEquals(listOf(1, 1, 0, 2), status(1, "ready", "failed", "pending", "candidates"))
        assertNotNull(CachedMp4Startup.find(context, server.url("/p/a.mp4"), 0, null))

        // The spaced upper-case kind is still taken as HLS. The repeated a.mp4 is not added again,
        // so candidates go from 2 to 3.
        prefetcher.append(job(1, item("/p/b/index.m3u8", 2, kind = " HLS "), item("/p/a.mp4", 0)))
        assertEquals(listOf(2, 1, 3), status(1, "ready", "failed", "candidates"))
        assertEquals(4000L, NativeMediaCache.findReelStartup(context, server.url("/p/b/index.m3u8"), 0, 0, false)!!["cached_until_ms"])
        assertEquals("2 of 3 segments: 3 s reached", 0, server.hits("/p/b/seg2.ts"))

        // c is still missing, so the retry requests it a second time and the counts stay at 2
        // ready and 1 failed.
        prefetcher.retryPending(1)
        assertEquals(listOf(2, 1), status(1, "ready", "failed"))
        assertEquals("the failed item was tried again", 2, server.hits("/p/c.mp4"))

        // b stays (ready, its bytes still reserved), a and c leave (their bytes released), e is new.
        prefetcher.moveWindow(job(1, item("/p/b/index.m3u8", 0, kind = "hls"), item("/p/e.mp4", 1)))
        // seg0's size counts for both fetched segments, and e.mp4 is counted whole.
        val spent = server.files["/p/b/index.m3u8"]!!.size + 2 * server.files["/p/b/seg0.ts"]!!.size + server.files["/p/e.mp4"]!!.size
        assertEquals(listOf<Any>(2, 2, NativeMediaPrefixPrefetchPolicy.MAX_GENERATION_BYTES - spent),
            status(1, "ready", "candidates", "remaining_bytes"))

        prefetcher.cancel(1)
        assertNull(prefetcher.status(1))
    }

    @Test
    fun missingHlsFallsBackAndOldGenerationsAreIgnored() {
        server.files["/p/f.mp4"] = mp4()
        // The playlist is missing, so the fallback MP4 is prefetched instead and counts as ready
        // with no failure.
        prefetcher.replace(job(5, item("/p/f/index.m3u8", 0, kind = "hls", fallback = "/p/f.mp4")))
        assertEquals(listOf(1, 0), status(5, "ready", "failed"))
        assertEquals(1, server.hits("/p/f/index.m3u8"))
        assertNotNull(CachedMp4Startup.find(context, server.url("/p/f.mp4"), 0, null))

        // Generation 4 is older than 5, so this replace leaves no status for 4, and cancelling 3
        // leaves 5 untouched.
        prefetcher.replace(job(4, item("/p/f.mp4", 0)))
        prefetcher.cancel(3)
        assertNull(prefetcher.status(4))
        assertEquals(listOf(1, 1), status(5, "ready", "candidates"))
    }
}
