/*
 * Downloads the opening bytes of a queue of media URLs into the shared media cache so that later
 * playback can start from cache. Callers install a job with replace and then reshape it with
 * append, moveWindow and retryPending. Each change runs under stateLock and, if the job is idle,
 * submits runJob to a single worker thread. runJob repeatedly takes the first pending candidate
 * inside a throughput-dependent window and charges its reads to a per-item ByteBudget. It fetches
 * either a progressive prefix or an HLS manifest plus its first segments. The generation number
 * links the whole flow: a newer replace, cancel or shutdown raises activeGeneration and cancels
 * the tracked call and task, and every read checks the generation and fails with
 * InterruptedIOException once it is stale.
 */
package io.flutter.plugins.videoplayer

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * The private constructor is reached only through the secondary constructors, and each of them
 * passes exactly one of upstreamFactory or httpClient. upstreamFor depends on that, falling back
 * to requireNotNull(httpClient) when no factory is set.
 */
@UnstableApi
internal class NativeMediaPrefixPrefetcher private constructor(
    context: Context,
    private val upstreamFactory: DataSource.Factory?,
    private val httpClient: OkHttpClient?,
) {
    /**
     * The default client uses a 4 s connect timeout and a 5 s read timeout, and does not follow
     * redirects that switch between HTTP and HTTPS.
     */
    constructor(context: Context) : this(
        context,
        OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .followSslRedirects(false)
            .build(),
    )

    /**
     * With an OkHttpClient, upstreamFor records each call so that cancelLocked can abort a
     * blocking read.
     */
    constructor(context: Context, httpClient: OkHttpClient) : this(context, null, httpClient)

    /**
     * With a DataSource.Factory no call is tracked, so cancellation relies only on the generation
     * checks and on interrupting the worker thread.
     */
    constructor(context: Context, upstreamFactory: DataSource.Factory) : this(context, upstreamFactory, null)

    /**
     * One queued item. fallbackUrl is a progressive source tried when HLS work yields nothing, and
     * preparationRank is the key that append sorts by.
     */
    internal class Candidate(
        val url: Uri,
        val hls: Boolean,
        val fallbackUrl: Uri?,
        var preparationRank: Int,
    ) {
        // Moves from PENDING to READY or FAILED in processCandidate; retryPending can return
        // FAILED to PENDING while attempts is below MAX_ATTEMPTS.
        var state = STATE_PENDING
        // Incremented under the lock each time selectCandidate hands the candidate out, so after 3
        // selections it is never picked again, even if it stays PENDING.
        var attempts = 0
        // Bytes charged to this candidate across all attempts; moveWindow subtracts this from the
        // generation budget for every candidate it keeps.
        var spent = 0L
        // Used as the duplicate key in append and the match key in moveWindow; the rank is left
        // out, so a rank change keeps the same identity.
        fun identity() = "$url|$hls|$fallbackUrl"
    }

    /**
     * Negative sizes become 0. consume clamps to what is left: with remaining 100, consume(150)
     * leaves remaining 0 and consumed 100, and consume(-5) changes nothing.
     */
    internal class ByteBudget(bytes: Long) {
        var remaining = maxOf(0L, bytes)
            private set
        var consumed = 0L
            private set
        fun consume(bytes: Long) {
            val safe = maxOf(0L, minOf(bytes, remaining))
            remaining -= safe
            consumed += safe
        }
    }

    /**
     * bytesRead counts bytes pulled from the source, newBytesCached counts how much the cache
     * grew, and body is only set for manifest reads.
     */
    internal class PrefixResult(
        val bytesRead: Long,
        val newBytesCached: Long,
        val mediaPrefixReached: Boolean,
        val body: ByteArray?,
    ) {
        companion object {
            fun empty() = PrefixResult(0, 0, false, null)
        }
    }

    /**
     * One generation of work. remaining starts at maxGenerationBytes and shrinks by each item's
     * charge. running stops a second task from being scheduled, and queueRevision lets finishJob
     * notice queue changes made during a run.
     */
    internal class Job(
        val generation: Long,
        val perItemBytes: Long,
        val maxGenerationBytes: Long,
        val memoryConstrained: Boolean,
        val candidates: MutableList<Candidate>,
    ) {
        var remaining = maxGenerationBytes
        var cachedBytes = 0L
        var running = false
        var queueRevision = 0

        companion object {
            /**
             * Parses a loosely typed map; bad entries are skipped rather than rejected, and a
             * missing or non-numeric generation becomes 0.
             */
            fun from(map: Map<*, *>): Job {
                // Only real Number instances count, so a string such as "5" falls back.
                fun number(value: Any?, fallback: Number?) =
                    if (value is Number) value else fallback
                val candidates = ArrayList<Candidate>()
                // Trims and parses the value, then keeps it only if isCacheable accepts it; null
                // stays null.
                fun eligibleUri(value: Any?): Uri? {
                    if (value == null) return null
                    val uri = Uri.parse(value.toString().trim())
                    return uri.takeIf { isCacheable(it) }
                }
                (map["candidates"] as? List<*>)?.forEach { raw ->
                    if (candidates.size >= MAX_CANDIDATES) {
                        return@forEach
                    }
                    // Non-map entries and entries with ineligible URLs are dropped without taking
                    // one of the slots.
                    val item = raw as? Map<*, *> ?: return@forEach
                    val url = eligibleUri(item["url"]) ?: return@forEach
                    // A fallback identical to the main URL is discarded.
                    val fallback = eligibleUri(item["fallback_url"])?.takeIf { it != url }
                    // Ranks are clamped into 0..9, so 25 becomes 9 and -3 becomes 0; a missing or
                    // non-numeric rank becomes Int.MAX_VALUE and sorts last in append.
                    val rank = (item["preparation_rank"] as? Number)
                        ?.toInt()
                        ?.coerceIn(0, MAX_CANDIDATES - 1)
                        ?: Int.MAX_VALUE
                    candidates += Candidate(
                        url,
                        NativeMediaPrefixPrefetchPolicy.isHlsKind(item["kind"]),
                        fallback,
                        rank,
                    )
                }
                // Byte limits pass through the policy's bounding functions, and memory_constrained
                // is set only when the map holds exactly Boolean true.
                return Job(
                    generation = number(map["generation"], 0L)!!.toLong(),
                    perItemBytes = NativeMediaPrefixPrefetchPolicy
                        .boundedPerItemBytes(number(map["per_item_bytes"], null)),
                    maxGenerationBytes = NativeMediaPrefixPrefetchPolicy
                        .boundedGenerationBytes(number(map["max_generation_bytes"], null)),
                    memoryConstrained = map["memory_constrained"] == true,
                    candidates = candidates,
                )
            }
        }
    }

    /**
     * Stored as the application context, which outlives any activity context passed in.
     */
    private val context = context.applicationContext
    /**
     * A single thread means at most one runJob executes at any time, across all generations.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Guards the fields below plus the mutable fields of the active Job and its candidates; it is
     * reentrant, so nested synchronized blocks on it are fine.
     */
    private val stateLock = Any()
    /**
     * Raised by replace, cancel and shutdown; every read compares its own generation against this
     * value.
     */
    private var activeGeneration = 0L
    private var activeTask: Future<*>? = null
    private var activeJob: Job? = null
    /**
     * The most recent call created for the current generation; cancelLocked cancels it to unblock
     * a read in progress.
     */
    private var activeHttpCall: Call? = null
    /**
     * Exponential moving average of measured throughput in Mbit/s; 0.0 means no sample has been
     * taken yet.
     */
    private var averageMegabits = 0.0

    /**
     * Each request creates a call. If the generation has already moved on, the call is cancelled
     * at once so the read fails instead of downloading; otherwise the call is recorded for later
     * cancellation.
     */
    private fun upstreamFor(generation: Long): DataSource.Factory {
        upstreamFactory?.let { return it }
        val client = requireNotNull(httpClient)
        return OkHttpDataSource.Factory { request ->
            val call = client.newCall(request)
            synchronized(stateLock) {
                if (generation != activeGeneration) call.cancel() else activeHttpCall = call
            }
            call
        }.setUserAgent("ExamplePlayer/NativeMediaPrefix")
    }

    /**
     * Waits only on the task active at call time; with no task it returns at once. Future.get
     * throws TimeoutException after the timeout and CancellationException if the task was
     * cancelled.
     */
    fun awaitIdle(timeoutMs: Long) {
        synchronized(stateLock) { activeTask }?.get(timeoutMs, TimeUnit.MILLISECONDS)
    }

    fun getMeasuredMegabitsPerSecond(): Double? {
        // Prefer the shared network estimate; fall back to this prefetcher's own average.
        NativeMediaNetworkBudget.INSTANCE.recentMegabits()?.let { return it }
        // The local average is used only when it is positive and finite; otherwise the result is
        // null.
        synchronized(stateLock) { averageMegabits }
            .takeIf { it > 0.0 && it.isFinite() }
            ?.let { return it }
        return null
    }

    /**
     * Returns 0 when find yields nothing; otherwise the entry's cached_until_ms value is used as
     * milliseconds of cached HLS.
     */
    private fun cachedHlsDuration(uri: Uri, memoryConstrained: Boolean): Int {
        val startup = CachedHlsStartup.find(
            context,
            uri.toString(),
            0L,
            0,
            memoryConstrained,
            null,
        ) ?: return 0
        return (startup["cached_until_ms"] as Number).toInt()
    }

    /**
     * Returns null when the job was replaced, its generation is stale or its budget is spent. Only
     * list positions below min(window, size) are scanned: with window 3 and 5 candidates, indices
     * 0 to 2. The returned rank is the list index, not preparationRank.
     */
    private fun selectCandidate(
        job: Job,
        effectiveWindow: Int,
    ): Pair<Int, Candidate>? = synchronized(stateLock) {
        if (activeJob !== job || !isCurrent(job.generation) || job.remaining <= 0L) return@synchronized null
        for (rank in 0 until minOf(effectiveWindow, job.candidates.size)) {
            val candidate = job.candidates[rank]
            if (
                candidate.state == STATE_PENDING &&
                candidate.attempts < MAX_ATTEMPTS
            ) {
                candidate.attempts += 1
                return@synchronized rank to candidate
            }
        }
        null
    }

    /**
     * The caller must hold stateLock. Setting activeGeneration first makes every running read fail
     * its next check. cancel(true) interrupts the worker thread.
     */
    private fun cancelLocked(generation: Long) {
        activeGeneration = generation
        activeJob = null
        val call = activeHttpCall
        activeHttpCall = null
        call?.cancel()
        val task = activeTask
        activeTask = null
        task?.cancel(true)
    }

    /**
     * A stale generation or an interrupted worker both count as not current.
     */
    private fun isCurrent(generation: Long): Boolean =
        synchronized(stateLock) { generation == activeGeneration } &&
            !Thread.currentThread().isInterrupted

    /**
     * A job submitted while another run is active only has its queue revision bumped, because
     * scheduleLocked does nothing while running is true. A new task is started here only when the
     * revision moved after this run last selected a candidate, so such changes are not lost. The
     * running flag is cleared even for a stale generation or a replaced job, whose end leaves the
     * active task alone.
     */
    private fun finishJob(job: Job, observedQueueRevision: Int) {
        synchronized(stateLock) {
            job.running = false
            if (job.generation != activeGeneration || activeJob !== job) return
            activeTask = null
            if (
                activeJob === job &&
                job.remaining > 0L &&
                job.queueRevision != observedQueueRevision
            ) {
                scheduleLocked(job)
            }
        }
    }

    /**
     * Returns early without network work when NativeMediaCache.canPrefetch refuses. The rate is
     * read again before each item, so the window and budgets follow the latest throughput.
     */
    private fun runJob(job: Job) {
        var observedQueueRevision =
            synchronized(stateLock) { job.queueRevision }
        try {
            if (!NativeMediaCache.canPrefetch(context)) return
            while (true) {
                val rate = getMeasuredMegabitsPerSecond() ?: 0.0
                val effectiveWindow = NativeMediaPrefixPrefetchPolicy
                    .windowForMegabits(rate)
                val nextCandidate = synchronized(stateLock) {
                    // Recorded in the same lock hold as the selection, so finishJob compares
                    // against the revision seen at the last pick.
                    observedQueueRevision = job.queueRevision
                    selectCandidate(job, effectiveWindow)
                } ?: return
                val continueQueue = processCandidate(
                    job = job,
                    rank = nextCandidate.first,
                    candidate = nextCandidate.second,
                    effectiveWindow = effectiveWindow,
                    rate = rate,
                )
                // processCandidate returns false only when the item was cancelled, which ends this
                // run.
                if (!continueQueue) return
            }
        } finally {
            // Runs on every exit, including exceptions, so running is always cleared.
            finishJob(job, observedQueueRevision)
        }
    }

    private fun processCandidate(
        job: Job,
        rank: Int,
        candidate: Candidate,
        effectiveWindow: Int,
        rate: Double,
    ): Boolean {
        // The item budget is the smallest of three limits: with per-item 2 MB, rank-based 1 MB and
        // 600 KB left in the job, 600 KB is allowed.
        val proposedBudget =
            NativeMediaPrefixPrefetchPolicy.bytesForRank(rate, rank)
        val budget = ByteBudget(
            minOf(
            job.perItemBytes, proposedBudget, job.remaining,
        ))
        val startedAt = System.nanoTime()
        var result = PrefixResult.empty()
        var ready = false
        var failure: Exception? = null
        var hlsReadyMs = 0
        try {
            if (candidate.hls) {
                hlsReadyMs = cachedHlsDuration(candidate.url, job.memoryConstrained)
                // Fetches only when less than the 3 s target is cached: 2500 ms becomes 2,500,000
                // µs, which is below 3,000,000, so a fetch happens.
                if (hlsReadyMs * 1000L < PREFIX_TARGET_US) {
                    result = prefetchHls(candidate.url, budget, job.generation, job.memoryConstrained)
                }
                // Re-read after fetching; maxOf keeps the larger of the before and after values.
                hlsReadyMs = maxOf(
                    hlsReadyMs, cachedHlsDuration(candidate.url, job.memoryConstrained),
                )
                // For HLS, any cached duration above zero counts as ready, even if it is below the
                // 3 s target.
                ready = hlsReadyMs > 0
                // The progressive fallback is tried only when HLS left nothing cached and budget
                // remains; both reads are combined into one result.
                if (!ready && candidate.fallbackUrl != null && budget.remaining > 0L) {
                    val fallback = prefetchDirect(
                        candidate.fallbackUrl, budget, job.generation,
                    )
                    result = combine(result, fallback)
                    ready = fallback.mediaPrefixReached
                }
            } else {
                result = prefetchDirect(candidate.url, budget, job.generation)
                ready = result.mediaPrefixReached
            }
        } catch (error: IOException) {
            failure = error
        } catch (error: RuntimeException) {
            failure = error
        }
        var newBytesCached = result.newBytesCached
        var consumed = budget.consumed

        if (failure != null) {
            // Treated as cancellation only when an InterruptedIOException coincides with a stale
            // generation or an interrupted thread. The item is then left PENDING with no charge,
            // but its attempt is still counted.
            val cancelled = failure is InterruptedIOException &&
                (!isCurrent(job.generation) || Thread.currentThread().isInterrupted)
            if (cancelled) return false
            ready = false
            // The primary attempt's numbers are reset, but the accounting below still charges
            // budget.consumed, so bytes read before the failure still reduce job.remaining.
            consumed = 0L
            newBytesCached = 0L
            // An HLS failure gets one progressive retry from the same budget; any error from that
            // retry is swallowed and leaves ready false.
            if (
                candidate.hls &&
                candidate.fallbackUrl != null &&
                budget.remaining > 0L &&
                isCurrent(job.generation)
            ) {
                try {
                    val fallback = prefetchDirect(candidate.fallbackUrl, budget, job.generation)
                    consumed = budget.consumed
                    newBytesCached = fallback.newBytesCached
                    ready = fallback.mediaPrefixReached
                } catch (_: IOException) {
                } catch (_: RuntimeException) {
                }
            }
        }
        synchronized(stateLock) {
            // Taking the maximum charges every byte drained from the budget even after consumed
            // was reset to 0.
            val accountedConsumption = maxOf(consumed, budget.consumed)
            candidate.spent += accountedConsumption
            job.remaining = maxOf(0L, job.remaining - accountedConsumption)
            job.cachedBytes += newBytesCached
            candidate.state = if (ready) {
                STATE_READY
            } else {
                STATE_FAILED
            }
        }
        // Cache retention is requested only for ready items of the still-current generation.
        if (ready && isCurrent(job.generation)) {
            // Keep the cached start of a ready item and of its fallback source.
            NativeMediaCache.retainReelStart(
                context,
                candidate.url.toString(),
                0,
                job.memoryConstrained,
                false,
            )
            candidate.fallbackUrl?.let {
                NativeMediaCache.retainReelStart(
                    context,
                    it.toString(),
                    0,
                    job.memoryConstrained,
                    false,
                )
            }
        }
        // The rank in the log is 1-based.
        Log.d(
            "KC_NATIVE_PREFIX",
            "ITEM generation=${job.generation} rank=${rank + 1} window=$effectiveWindow " +
                "consumed=$consumed cached=$newBytesCached ready=$ready " +
                "hls_cached_ms=$hlsReadyMs",
        )
        // Clamped to at least 1 ns so the division below cannot be by zero.
        val elapsedNs = maxOf(1L, System.nanoTime() - startedAt)
        if (newBytesCached > 0L) {
            // bytes × 8 / 1e6 per (ns / 1e9) simplifies to bytes × 8000 / ns Mbit/s: 1,000,000
            // bytes in 1e9 ns gives 8.0.
            val current = newBytesCached * 8_000.0 / elapsedNs
            synchronized(stateLock) {
                // The first sample is taken as is; later samples weigh 35 %. An average of 10 and
                // a sample of 4 give 6.5 + 1.4 = 7.9.
                averageMegabits = if (averageMegabits <= 0.0) current
                else averageMegabits * 0.65 + current * 0.35
            }
        }
        return true
    }

    /**
     * Reads the file in chunks, starting where the cached prefix ends, until CachedMp4Startup
     * finds startup data, the budget runs out or a chunk falls short. targetBytes is fixed at the
     * budget size on entry.
     */
    private fun prefetchDirect(
        uri: Uri,
        budget: ByteBudget,
        generation: Long,
    ): PrefixResult {
        val key = uri.toString()
        var cached = CachedMp4Startup.find(context, key, 0L, null) != null
        val targetBytes = budget.remaining
        var consumed = 0L
        var added = 0L
        while (!cached && budget.remaining > 0L) {
            // Resuming from the cached prefix length avoids fetching bytes the cache already
            // holds.
            val offset = NativeMediaCache.cachedPrefixBytes(context, key, targetBytes)
            // Chunk size is min(512 KiB, budget left, target minus offset): with a 1 MiB budget
            // and offset 0, that is 512 KiB. It is further capped by the content length when the
            // cache knows it.
            val chunk = minOf(
                PROGRESSIVE_PROBE_BYTES,
                budget.remaining, targetBytes - offset,
            ).let { value ->
                val length = NativeMediaCache.cachedContentLength(context, key)
                // A negative length means unknown, so no cap is applied.
                if (length >= 0L) minOf(value, length - offset) else value
            }
            // Zero or less means the target or the end of the content is already covered.
            if (chunk <= 0L) break
            val spec = NativeMediaCache.fragmentProgressive(DataSpec.Builder()
                .setUri(uri).setPosition(offset).build())
            val result = readPrefix(spec, chunk, budget, generation, true)
            consumed += result.bytesRead
            added += result.newBytesCached
            cached = CachedMp4Startup.find(context, key, 0L, null) != null
            // A short read, or bytes that did not land in the cache, ends the loop.
            if (result.bytesRead < chunk || !result.mediaPrefixReached) break
        }
        // mediaPrefixReached here means CachedMp4Startup found startup data, not merely that bytes
        // were read.
        return PrefixResult(consumed, added, cached, null)
    }

    /**
     * A media playlist leads straight to its segments. A multivariant playlist leads to a
     * rendition choice, optionally its audio group's playlist, and then the rendition's manifest
     * and segments. Every manifest read is charged to the same budget.
     */
    private fun prefetchHls(
        uri: Uri,
        budget: ByteBudget,
        generation: Long,
        memoryConstrained: Boolean,
    ): PrefixResult {
        val manifest = readManifest(uri, budget, generation)
        val playlist = HlsPlaylistParser()
            .parse(uri, ByteArrayInputStream(requireNotNull(manifest.body)))
        if (playlist is HlsMediaPlaylist) {
            return combine(manifest, prefetchSegments(uri, playlist, budget, generation))
        }
        // Any other playlist type becomes an IOException, which processCandidate records as a
        // failure.
        val multivariant = playlist as? HlsMultivariantPlaylist
            ?: throw IOException("Unsupported HLS playlist")
        val selected = selectRendition(multivariant, memoryConstrained)
        if (selected == null || !isCacheable(selected.url)) {
            throw IOException("HLS master has no eligible rendition")
        }
        var combined = manifest
        selected.audioGroupId?.let { groupId ->
            // The first rendition of the group that has a URI is the audio track.
            val audioUrl = multivariant.audios
                .firstOrNull { it.groupId == groupId && it.url != null }
                ?.url
            if (audioUrl != null && isCacheable(audioUrl)) {
                // Audio gets its own budget of min(256 KiB, a quarter of what is left): with 800
                // KiB left, that is 200 KiB.
                val audioBudget = ByteBudget(
                    minOf(
                        MAX_MANIFEST_BYTES,
                        budget.remaining / 4L,
                    )
                )
                try {
                    val audioManifest = readManifest(audioUrl, audioBudget, generation)
                    val audio = HlsPlaylistParser()
                        .parse(audioUrl, ByteArrayInputStream(requireNotNull(audioManifest.body)))
                    if (audio is HlsMediaPlaylist) {
                        combined = combine(
                            combined,
                            combine(audioManifest, prefetchSegments(
                                audioUrl, audio, audioBudget, generation,
                            )),
                        )
                    }
                } finally {
                    // Audio bytes are charged to the main budget even when the audio read throws;
                    // the exception itself still propagates.
                    budget.consume(audioBudget.consumed)
                }
            }
        }
        // The rendition manifest is read after the audio, using whatever budget remains.
        val renditionManifest = readManifest(selected.url, budget, generation)
        val renditionPlaylist = HlsPlaylistParser()
            .parse(
                selected.url,
                ByteArrayInputStream(requireNotNull(renditionManifest.body)),
            )
        if (renditionPlaylist !is HlsMediaPlaylist) {
            throw IOException("HLS rendition is not a media playlist")
        }
        return combine(
            combined,
            combine(
                renditionManifest,
                prefetchSegments(selected.url, renditionPlaylist, budget, generation),
            ),
        )
    }

    /**
     * Only cacheable variants within the device's maximum side are considered. The order of
     * preference is: lowest bitrate at 480 p or taller with a null audioGroupId; then lowest
     * bitrate with a null audioGroupId at any height; then lowest bitrate at 480 p or taller; then
     * lowest bitrate overall.
     */
    private fun selectRendition(
        playlist: HlsMultivariantPlaylist,
        memoryConstrained: Boolean,
    ): HlsMultivariantPlaylist.Variant? {
        val maximumSide = ReelsPlayerPolicy.automaticMaximumVideoSide(
            context, memoryConstrained, 480,
        )
        // Falls back to peakBitrate when averageBitrate is not positive.
        fun bitrate(variant: HlsMultivariantPlaylist.Variant): Int =
            variant.format.averageBitrate.takeIf { it > 0 }
                ?: variant.format.peakBitrate
        var best: HlsMultivariantPlaylist.Variant? = null
        var minimum: HlsMultivariantPlaylist.Variant? = null
        var bestWithAudio: HlsMultivariantPlaylist.Variant? = null
        var fallback: HlsMultivariantPlaylist.Variant? = null
        // An empty slot always accepts the candidate; after that, only a positive and strictly
        // lower bitrate replaces it, so ties keep the earlier variant.
        fun better(
            candidate: HlsMultivariantPlaylist.Variant,
            current: HlsMultivariantPlaylist.Variant?,
        ): Boolean {
            if (current == null) return true
            val candidateRate = bitrate(candidate)
            return candidateRate > 0 && candidateRate < bitrate(current)
        }
        for (variant in playlist.variants) {
            if (!isCacheable(variant.url)) continue
            if (variant.format.width > maximumSide || variant.format.height > maximumSide) continue
            if (better(variant, fallback)) fallback = variant
            if (variant.format.height >= 480 && better(variant, minimum)) minimum = variant
            if (variant.audioGroupId == null) {
                if (better(variant, bestWithAudio)) bestWithAudio = variant
                if (variant.format.height >= 480 && better(variant, best)) best = variant
            }
        }
        if (best != null) {
            return best
        }
        if (bestWithAudio != null) {
            return bestWithAudio
        }
        if (minimum != null) {
            return minimum
        }
        return fallback
    }

    /**
     * Walks segments in order until their summed duration reaches 3 s, the budget is spent, a gap
     * tag appears or the generation goes stale. With 2 s segments, the walk stops after two
     * segments at 4,000,000 µs. targetReached becomes true as soon as one segment is cached.
     */
    private fun prefetchSegments(
        uri: Uri,
        playlist: HlsMediaPlaylist,
        budget: ByteBudget,
        generation: Long,
    ): PrefixResult {
        var consumed = 0L
        var added = 0L
        var targetReached = false
        var resolvedUs = 0L
        val ranges = HashSet<String>()
        for (segment in playlist.segments) {
            if (!isCurrent(generation) || budget.remaining <= 0L || resolvedUs >= PREFIX_TARGET_US || segment.hasGapTag) break
            // Encrypted content fails the whole HLS attempt instead of being cached here.
            if (segment.drmInitData != null || segment.fullSegmentEncryptionKeyUri != null) {
                throw IOException("Encrypted HLS remains owned by normal playback")
            }
            val initialization = segment.initializationSegment
            if (initialization != null) {
                val result = readHlsSegment(
                    uri, initialization, budget, generation, ranges,
                )
                consumed += result.bytesRead
                added += result.newBytesCached
                // An initialization segment that did not end up cached stops the walk.
                if (!result.mediaPrefixReached) break
            }
            if (budget.remaining <= 0L) break
            val result = readHlsSegment(uri, segment, budget, generation, ranges)
            consumed += result.bytesRead
            added += result.newBytesCached
            if (!result.mediaPrefixReached) break
            resolvedUs += segment.durationUs
            targetReached = true
            if (budget.remaining <= 0L) break
        }
        return PrefixResult(consumed, added, targetReached, null)
    }

    /**
     * Resolves the segment URL against the playlist URI, rechecks that it is cacheable, then reads
     * the byte range. Readiness is judged by the cache's contents afterward, not by the byte
     * count.
     */
    private fun readHlsSegment(
        uri: Uri,
        segment: HlsMediaPlaylist.SegmentBase,
        budget: ByteBudget,
        generation: Long,
        readRanges: MutableSet<String>,
    ): PrefixResult {
        val absolute = try {
            Uri.parse(URI(uri.toString()).resolve(segment.url).toString())
        } catch (error: URISyntaxException) {
            throw IOException("Invalid HLS segment URI", error)
        }
        if (!isCacheable(absolute)) {
            throw IOException("HLS segment left media allowlist")
        }
        val position = segment.byteRangeOffset.coerceAtLeast(0L)
        val length = segment.byteRangeLength
        // A range already in the cache reports ready without any network read.
        if (NativeMediaCache.cachedRange(context, absolute.toString(), position, length, null)) {
            return PrefixResult(0, 0, true, null)
        }
        // With no positive length, the read runs from the offset up to the remaining budget.
        val bounded = if (length == C.LENGTH_UNSET.toLong() || length <= 0L) {
            budget.remaining
        } else {
            minOf(budget.remaining, length)
        }
        val range = "$absolute|$position|$bounded"
        // A range already attempted in this walk yields an empty result, whose false flag ends the
        // walk.
        if (!readRanges.add(range)) return PrefixResult.empty()
        val spec = DataSpec.Builder()
            .setUri(absolute)
            .setPosition(position)
            .apply {
                // A length is set only when the playlist gives one; otherwise the request stays
                // open-ended.
                if (length != C.LENGTH_UNSET.toLong() && length > 0L) setLength(bounded)
            }
            .build()
        val result = readPrefix(spec, bounded, budget, generation, true)
        val cached = NativeMediaCache.cachedRange(
            context, absolute.toString(), position, length, null,
        )
        return PrefixResult(
            result.bytesRead, result.newBytesCached, cached, null,
        )
    }

    /**
     * The limit is 256 KiB. With enough budget, up to 262,145 bytes are read, so a body above the
     * limit signals an oversized manifest.
     */
    private fun readManifest(uri: Uri, budget: ByteBudget, generation: Long): PrefixResult {
        // One byte past the limit is read so that oversized manifests are detected.
        val result = readPrefix(
            DataSpec.Builder().setUri(uri).build(),
            minOf(budget.remaining, MAX_MANIFEST_BYTES + 1L),
            budget,
            generation,
            false,
        )
        val body = result.body
        // The body is null when readPrefix had no budget to read with.
        if (body == null || body.isEmpty() || body.size > MAX_MANIFEST_BYTES) {
            throw IOException("HLS manifest is empty or oversized")
        }
        return result
    }

    /**
     * Checks the generation before opening and before each read. It reads at most min(limit,
     * budget left) in 32 KiB steps through a cache data source whose upstream is tied to this
     * generation, charging the budget after each step.
     */
    private fun readPrefix(
        spec: DataSpec,
        bytesLimit: Long,
        budget: ByteBudget,
        generation: Long,
        retainReadyBytes: Boolean,
    ): PrefixResult {
        throwIfStale(generation)
        val bounded = minOf(bytesLimit, budget.remaining)
        if (bounded <= 0L) {
            return PrefixResult.empty()
        }
        // Only a spec that already has a length is narrowed; an open-ended spec stays open and the
        // loop stops on the byte count.
        val boundedSpec = if (spec.length == C.LENGTH_UNSET.toLong()) spec else spec.buildUpon().setLength(bounded).build()
        val source = NativeMediaCache.createCacheDataSourceFactory(context, upstreamFor(generation)).createDataSource()
        // Checked again under the lock after building the source, since the generation may have
        // changed meanwhile.
        synchronized(stateLock) { throwIfStaleLocked(generation) }
        val cacheKey = source.cacheKeyFactory.buildCacheKey(boundedSpec)
        // A snapshot of the cached bytes before reading, used to measure how much the cache grew.
        val before = source.cache.getCachedBytes(cacheKey, boundedSpec.position, boundedSpec.length)
        // Only manifest reads keep the body in memory.
        val retained = if (!retainReadyBytes && bounded <= MAX_MANIFEST_BYTES + 1L) {
            ByteArrayOutputStream(bounded.coerceAtMost(MAX_MANIFEST_BYTES + 1L).toInt())
        } else {
            null
        }
        var consumed = 0L
        val buffer = ByteArray(READ_BUFFER_BYTES)
        try {
            source.open(boundedSpec)
            while (consumed < bounded && budget.remaining > 0L) {
                throwIfStale(generation)
                // Each request is min(32 KiB, bytes left in this read, budget left).
                val request = minOf(buffer.size.toLong(), bounded - consumed, budget.remaining).toInt()
                val count = source.read(buffer, 0, request)
                if (count == C.RESULT_END_OF_INPUT) break
                // A read of zero bytes is simply retried.
                if (count <= 0) continue
                retained?.write(buffer, 0, count)
                consumed += count
                budget.consume(count.toLong())
            }
        } finally {
            // Close errors are swallowed, so the cache figures below are still computed and any
            // earlier exception propagates unchanged.
            try {
                source.close()
            } catch (_: IOException) {
            } catch (_: RuntimeException) {
            }
            // The tracked call is cleared only while the generation is current, leaving the field
            // alone once cancelLocked has taken over.
            synchronized(stateLock) {
                if (generation == activeGeneration) activeHttpCall = null
            }
        }
        // Cache growth over the range, clamped at zero in case entries were removed meanwhile.
        val added = maxOf(
            0L,
            source.cache.getCachedBytes(cacheKey, boundedSpec.position, boundedSpec.length) - before,
        )
        // Ready only for retained reads where every byte read is present in the cache from the
        // start position.
        val ready = source.cache.getCachedBytes(cacheKey, boundedSpec.position, consumed)
        return PrefixResult(consumed, added, retainReadyBytes && consumed > 0L && ready >= consumed, retained?.toByteArray())
    }

    /**
     * Sums the counts, ORs the readiness flags and drops any body.
     */
    private fun combine(first: PrefixResult, second: PrefixResult) =
        PrefixResult(
            bytesRead = first.bytesRead + second.bytesRead,
            newBytesCached = first.newBytesCached + second.newBytesCached,
            mediaPrefixReached = first.mediaPrefixReached || second.mediaPrefixReached,
            body = null,
        )

    private fun throwIfStale(generation: Long) =
        synchronized(stateLock) { throwIfStaleLocked(generation) }

    private fun throwIfStaleLocked(generation: Long) {
        if (
            generation != activeGeneration ||
            Thread.currentThread().isInterrupted
        ) {
            throw InterruptedIOException("Native media prefix generation was cancelled")
        }
    }

    /**
     * The caller must hold stateLock. Does nothing when the job is already running, out of budget
     * or no longer the active job.
     */
    private fun scheduleLocked(job: Job) {
        if (!job.running && job.remaining > 0L && activeJob === job) {
            job.running = true
            activeTask = executor.submit { runJob(job) }
        }
    }

    /**
     * Older generations are ignored, and an equal generation replaces the current job. A job with
     * no candidates is still installed, idle, so append can fill it later.
     */
    fun replace(args: Map<*, *>) {
        val incoming = Job.from(args)
        synchronized(stateLock) {
            if (incoming.generation < activeGeneration) return
            cancelLocked(incoming.generation)
            activeJob = incoming
            if (incoming.candidates.isEmpty()) return
            scheduleLocked(incoming)
        }
    }

    /**
     * Applies only to the active generation. Only the candidates from the map are used; its byte
     * limits and flags are ignored.
     */
    fun append(args: Map<*, *>) {
        val changes = Job.from(args)
        synchronized(stateLock) {
            val job = activeJob ?: return
            if (changes.generation != activeGeneration) return
            val identities = job.candidates.mapTo(HashSet()) { it.identity() }
            for (candidate in changes.candidates) {
                // The queue never grows past 10 candidates.
                if (job.candidates.size >= MAX_CANDIDATES) break
                // queueRevision is bumped only for real additions, so a running task restarts in
                // finishJob only when something new arrived.
                if (identities.add(candidate.identity())) {
                    job.candidates += candidate
                    job.queueRevision += 1
                }
            }
            // A stable sort, so candidates with equal rank keep their order.
            job.candidates.sortWith(compareBy { it.preparationRank })
            scheduleLocked(job)
        }
    }

    /**
     * Replaces the queue with the incoming order. Kept candidates retain their state, attempts and
     * spent bytes. The budget becomes the generation maximum minus bytes spent by kept candidates:
     * with 10 MB and 3 MB kept, 7 MB remain, so bytes of dropped candidates are released.
     */
    fun moveWindow(args: Map<*, *>) {
        val incoming = Job.from(args)
        synchronized(stateLock) {
            val job = activeJob
            if (job == null || incoming.generation != activeGeneration) return
            val existing = job.candidates.associateBy { it.identity() }
            var retained = 0
            var reserved = 0L
            val merged = incoming.candidates.map { candidate ->
                existing[candidate.identity()]?.also { current ->
                    current.preparationRank = candidate.preparationRank
                    reserved += current.spent
                    retained += 1
                } ?: candidate
            }
            job.candidates.clear()
            job.candidates += merged
            job.remaining = maxOf(0L, job.maxGenerationBytes - reserved)
            job.queueRevision += 1
            Log.d(
                "KC_NATIVE_PREFIX",
                "WINDOW generation=${job.generation} candidates=${merged.size} retained=$retained",
            )
            scheduleLocked(job)
        }
    }

    /**
     * Acts only while no task is running. FAILED candidates with attempts left become PENDING
     * again.
     */
    fun retryPending(generation: Long) {
        synchronized(stateLock) {
            val job = activeJob ?: return
            if (generation != activeGeneration || job.running) return
            job.candidates.forEach { candidate ->
                if (
                    candidate.state == STATE_FAILED &&
                    candidate.attempts < MAX_ATTEMPTS
                ) {
                    candidate.state = STATE_PENDING
                }
            }
            job.queueRevision += 1
            scheduleLocked(job)
        }
    }

    /**
     * Stores the given generation, so a later replace with a lower number is ignored.
     */
    fun cancel(generation: Long) =
        synchronized(stateLock) { if (generation >= activeGeneration) cancelLocked(generation) }

    /**
     * Returns null unless the queried generation is the active one. pending counts every candidate
     * still in PENDING, including ones that have used up their attempts.
     */
    fun status(generation: Long): Map<String, Any>? = synchronized(stateLock) {
        val job = activeJob ?: return null
        if (generation != activeGeneration) return null
        val ready = job.candidates.count {
            it.state == STATE_READY
        }
        val failed = job.candidates.count {
            it.state == STATE_FAILED
        }
        mapOf(
            "generation" to generation,
            "running" to job.running,
            "ready" to ready,
            "failed" to failed,
            "pending" to job.candidates.size - ready - failed,
            "candidates" to job.candidates.size,
            "remaining_bytes" to job.remaining,
            "cached_bytes" to job.cachedBytes,
        )
    }

    fun shutdown() {
        // Raising the generation by one makes every in-flight read stale before shutdownNow
        // interrupts the worker.
        synchronized(stateLock) { cancelLocked(activeGeneration + 1L) }
        executor.shutdownNow()
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 4_000L
        private const val READ_TIMEOUT_MS = 5_000L
        /**
         * 256 KiB, the manifest size limit.
         */
        private const val MAX_MANIFEST_BYTES = 262_144L
        /**
         * 512 KiB, the largest progressive chunk per read.
         */
        private const val PROGRESSIVE_PROBE_BYTES = 524_288L
        private const val READ_BUFFER_BYTES = 32_768
        private const val MAX_CANDIDATES = 10
        private const val MAX_ATTEMPTS = 3
        /**
         * 3 seconds in microseconds, the amount of HLS media to have cached.
         */
        private const val PREFIX_TARGET_US = 3_000_000L
        private const val STATE_PENDING = 0
        private const val STATE_READY = 1
        private const val STATE_FAILED = 2

        /**
         * A URI that java.net.URI cannot parse is treated as not cacheable.
         */
        private fun isCacheable(uri: Uri): Boolean = try {
            NativeMediaCachePolicy.isCacheableUri(URI(uri.toString()))
        } catch (error: URISyntaxException) {
            false
        }
    }
}
