/*
 * Resumes an HLS download natively from a JSON checkpoint. It fetches the playlist, picking a
 * variant when it is a master, and checks that the checkpoint still matches the media. It then
 * downloads segments on a four-thread pool and appends them strictly in playlist order to the part
 * file. Segments may be AES-128-CBC decrypted with keys that are fetched once and cached in a map
 * shared by the worker threads. After each append the file is synced and the checkpoint is
 * rewritten through a temp file and rename, so the recorded byte count never runs ahead of the
 * disk.
 */
package com.galrafen.kingcinema.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.max
import kotlin.math.roundToLong

import org.json.JSONObject

/**
 * onProgress receives (bytes written, estimated total bytes, bytes per second). isCancelled is
 * polled both on the thread calling run and on the pool threads inside fetchBytes, so it must be
 * callable from any thread.
 */
internal class KcNativeHlsTransfer(
    private val directUrl: String,
    private val partFile: File,
    private val checkpointFile: File,
    private val requestedQuality: String,
    private val headers: Map<String, String>,
    private val isCancelled: () -> Boolean,
    private val onProgress: (Long, Long, Long) -> Unit,
) {
    /**
     * Maps a key URL to its 16-byte key, or to null when the fetch failed. containsKey tells a
     * cached null apart from a missing entry, so a failed key is not fetched again during this
     * run. Guarded by synchronizing on the map itself.
     */
    private val keyCache = HashMap<String, ByteArray?>()

    /**
     * Resumes the download from the checkpoint: fetches the remaining segments in
     * parallel, appends them in order to the part file, fsyncs each write and
     * persists the checkpoint after it. [isCancelled] is checked for each segment.
     */
    fun run(): KcNativeHlsOutcome {
        // A missing, unreadable or inconsistent checkpoint leaves nothing to resume from.
        val state = readCheckpoint()
                ?: return KcNativeHlsOutcome.NeedsFlutterRefresh
        val media = try {
            // A null here means the body was too large, had no #EXTM3U marker, or no variant could
            // be selected.
            loadMedia() ?: return KcNativeHlsOutcome.NeedsFlutterRefresh
        } catch (ignored: HlsRefreshRequired) {
            return KcNativeHlsOutcome.NeedsFlutterRefresh
        } catch (error: Throwable) {
            // While the manifest loads, only storage-full errors escape; every other failure
            // becomes Retry.
            if (KcDownloadStorage.isFull(error)) throw error
            return KcNativeHlsOutcome.Retry
        }
        if (media.segments.isEmpty()) return KcNativeHlsOutcome.NeedsFlutterRefresh
        // The fingerprint is taken from the freshly fetched playlist, so a changed playlist at the
        // same URL is detected.
        val fingerprint = KcHlsPlaylistParser.fingerprint(media)
        if (state.fingerprint != fingerprint
                || state.totalSegments != media.segments.size) {
            // The checkpoint belongs to different media; do not append to its
            // part file.
            return KcNativeHlsOutcome.NeedsFlutterRefresh
        }
        // processedDurationMs is recomputed from the playlist durations rather than read from the
        // stored checkpoint value.
        var completedSegments = state.completedSegments
                .coerceIn(0, media.segments.size)
        var fileBytes = state.fileBytes.coerceAtLeast(0L)
        var processedDurationMs = processedDurationFor(media, completedSegments)
        var initWritten = state.initWritten
        // The checkpoint keeps the invariant that initWritten is true exactly when bytes exist on
        // disk. Either mismatch means the state cannot be trusted.
        if (initWritten && fileBytes == 0L) {
            return KcNativeHlsOutcome.NeedsFlutterRefresh
        }
        if (!initWritten && fileBytes != 0L) {
            return KcNativeHlsOutcome.NeedsFlutterRefresh
        }
        // With no init segment, a fresh start counts init as written, so the first media bytes
        // keep the invariant.
        if (media.initSegmentUrl == null && !initWritten && fileBytes == 0L) {
            initWritten = true
        }
        if (partFile.exists()) {
            // A shorter file means bytes the checkpoint counted are gone. A longer file holds a
            // write whose checkpoint was never saved, and it is cut back to the recorded length.
            if (partFile.length() < fileBytes) {
                return KcNativeHlsOutcome.NeedsFlutterRefresh
            }
            if (partFile.length() > fileBytes) {
                RandomAccessFile(partFile, "rw").use {
                    it.setLength(fileBytes)
                }
            }
        } else if (fileBytes > 0L) {
            // The checkpoint claims bytes but there is no file to hold them.
            return KcNativeHlsOutcome.NeedsFlutterRefresh
        }
        partFile.parentFile?.mkdirs()

        // Captures the current local counters. It is only called after the matching write has been
        // synced.
        fun persistCheckpoint() {
            writeCheckpoint(ResumeCheckpoint(
                fingerprint = fingerprint,
                completedSegments = completedSegments,
                totalSegments = media.segments.size,
                fileBytes = fileBytes,
                processedDurationMs = processedDurationMs,
                initWritten = initWritten,
            ))
        }

        var lastProgressTime = System.currentTimeMillis()
        var lastProgressBytes = fileBytes
        // Reports at most once per progressIntervalMs unless forced, and the rate covers the time
        // since the last report. For example, 3,000,000 new bytes over 1,500 ms gives 2,000,000
        // bytes per second.
        fun reportProgress(force: Boolean) {
            val now = System.currentTimeMillis()
            if (!force && now - lastProgressTime < progressIntervalMs) return
            val elapsed = max(1L, now - lastProgressTime)
            val rate = max(0L, fileBytes - lastProgressBytes) *
                    1000L / elapsed
            // The playlist gives no byte total; estimate it from the average
            // size of the completed segments.
            val total = if (completedSegments > 0) {
                (fileBytes.toDouble() / completedSegments *
                        media.segments.size).roundToLong()
            } else 0L
            onProgress(fileBytes, total, rate)
            lastProgressTime = now
            lastProgressBytes = fileBytes
        }

        // The finally block calls shutdownNow on every return path, which interrupts fetches still
        // in flight.
        val pool = Executors.newFixedThreadPool(parallelSegments)
        try {
            // After the truncation above, fileBytes equals the file length, so seeking there
            // appends right after the last checkpointed byte.
            RandomAccessFile(partFile, "rw").use { output ->
                output.seek(fileBytes)
                media.initSegmentUrl?.let { initializationUrl ->
                    if (!initWritten) {
                        // The init segment is fetched on this thread with no explicit cap;
                        // readCapped then limits it to Int.MAX_VALUE bytes.
                        val bytes = fetchBytes(
                                initializationUrl, null)
                                ?: return KcNativeHlsOutcome.Retry
                        if (isCancelled()) return KcNativeHlsOutcome.Cancelled
                        if (bytes.isEmpty()) return KcNativeHlsOutcome.Retry
                        KcDownloadStorage.requireSpace(
                                partFile, bytes.size.toLong())
                        output.write(bytes)
                        // Syncing before persistCheckpoint ensures a crash never leaves a
                        // checkpoint that counts bytes missing from disk.
                        output.fd.sync()
                        fileBytes += bytes.size
                        initWritten = true
                        persistCheckpoint()
                        reportProgress(true)
                    }
                }

                // A FIFO window of (index, future) pairs in submission order. nextSegment runs
                // ahead of completedSegments by at most parallelSegments.
                val active = ArrayDeque<Pair<Int, Future<ByteArray?>>>()
                var nextSegment = completedSegments
                while (completedSegments < media.segments.size) {
                    if (isCancelled()) return KcNativeHlsOutcome.Cancelled
                    while (active.size < parallelSegments &&
                            nextSegment < media.segments.size) {
                        val segment = media.segments[nextSegment]
                        active.add(
                            nextSegment to pool.submit(Callable {
                            fetchSegment(segment)
                        }))
                        nextSegment++
                    }
                    // Blocks on the oldest download while later ones keep running. For example,
                    // with 10 segments done and futures for 10 to 13 queued, writing segment 10
                    // frees a slot and segment 14 is submitted on the next pass.
                    val (segmentIndex, future) = active.removeFirst()
                    val segmentBytes = try {
                        future.get()
                    } catch (error: ExecutionException) {
                        // A refresh signal thrown inside a worker arrives wrapped in
                        // ExecutionException and must be unwrapped here.
                        if (error.cause is HlsRefreshRequired) {
                            return KcNativeHlsOutcome.NeedsFlutterRefresh
                        }
                        null
                    } catch (ignored: Throwable) {
                        null
                    }
                    if (isCancelled()) return KcNativeHlsOutcome.Cancelled
                    if (segmentBytes == null) return KcNativeHlsOutcome.Retry
                    // Guards the rule that bytes are written only in playlist order, one index
                    // after another.
                    if (segmentIndex != completedSegments) {
                        return KcNativeHlsOutcome.Retry
                    }
                    // If the space check throws, the error reaches the outer catch, which
                    // rethrows it as the manifest phase does.
                    KcDownloadStorage.requireSpace(
                            partFile, segmentBytes.size.toLong())
                    output.write(segmentBytes)
                    output.fd.sync()
                    fileBytes += segmentBytes.size
                    processedDurationMs +=
                            media.segments[segmentIndex].durationMillis.toDouble()
                    completedSegments++
                    persistCheckpoint()
                    reportProgress(false)
                }
                reportProgress(true)
            }
            // A finished file under minimumFinalBytes is not accepted as a completed download.
            return if (fileBytes < minimumFinalBytes) {
                KcNativeHlsOutcome.NeedsFlutterRefresh
            } else KcNativeHlsOutcome.Completed
        } catch (ignored: HlsRefreshRequired) {
            return KcNativeHlsOutcome.NeedsFlutterRefresh
        } catch (error: Throwable) {
            // As while the manifest loads, storage-full errors escape; others become Retry.
            if (KcDownloadStorage.isFull(error)) throw error
            return KcNativeHlsOutcome.Retry
        } finally {
            pool.shutdownNow()
        }
    }

    /**
     * Variant URLs that are not absolute are resolved against the current base. Segment URLs are
     * later resolved against the media playlist's final URL, unwrapped when it is still a playback
     * wrapper.
     */
    private fun loadMedia(): KcHlsMedia? {
        // Prefer the manifest's final URL as base unless it is still a
        // playback wrapper.
        var resolved = unwrapPlaybackUrl(directUrl)
        val manifest = fetchManifest(directUrl) ?: return null
        // manifest.second is the connection URL after redirects were followed.
        if (!isKingPlaybackUrl(manifest.second)) {
            resolved = manifest.second
        }
        if (!KcHlsPlaylistParser.isMasterPlaylist(manifest.first)) {
            return KcHlsPlaylistParser.parseMedia(manifest.first, resolved)
        }
        val variant = KcHlsPlaylistParser.selectVariant(
                KcHlsPlaylistParser.parseVariants(manifest.first, resolved),
                requestedQuality) ?: return null
        val mediaPlaylist = fetchManifest(
                if (variant.url.startsWith("http")) variant.url
                else KcHlsPlaylistParser.resolveUrl(resolved, variant.url))
                ?: return null
        if (isKingPlaybackUrl(mediaPlaylist.second)) {
            resolved =
                unwrapPlaybackUrl(mediaPlaylist.second)
        } else {
            resolved = mediaPlaylist.second
        }
        return KcHlsPlaylistParser.parseMedia(
          mediaPlaylist.first, resolved)
    }

    /**
     * Returns the playlist text paired with its final URL. Responses 401, 403, 404 and 410 ask for
     * a refresh, and other non-2xx codes throw IOException. A body over maximumManifestBytes or
     * without #EXTM3U yields null.
     */
    private fun fetchManifest(url: String): Pair<String, String>? {
        val connection = openConnection(url, emptyMap())
        try {
            val code = connection.responseCode
            if (code in listOf(401, 403, 404, 410)) {
                throw HlsRefreshRequired()
            }
            if (code !in 200..299) {
                throw IOException("HTTP $code fetching HLS manifest")
            }
            val bytes = connection.inputStream.use {
                readCapped(it, maximumManifestBytes)
            } ?: return null
            val content = bytes.toString(Charsets.UTF_8)
            if (!content.contains("#EXTM3U")) return null
            return content to connection.url.toString()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Makes two attempts at most. Refresh status codes are rethrown at once without a second try.
     * Non-2xx codes, oversized bodies, empty bodies and I/O errors are swallowed and retried.
     * Cancellation before an attempt returns null.
     */
    private fun fetchBytes(
        url: String,
        maximumBytes: Long?,
    ): ByteArray? {
        repeat(maximumSegmentAttempts) {
            if (isCancelled()) return null
            val connection = openConnection(url, segmentRequestHeaders(url))
            try {
                val code = connection.responseCode
                if (code in listOf(401, 403, 404, 410)) {
                    throw HlsRefreshRequired()
                }
                if (code !in 200..299) error("http $code")
                val bytes = connection.inputStream.use {
                    readCapped(
                            it,
                            (maximumBytes ?: Long.MAX_VALUE)
                                    .coerceAtMost(Int.MAX_VALUE.toLong())
                                    .toInt(),
                    )
                } ?: error("body too large")
                if (bytes.isEmpty()) error("empty body")
                return bytes
            } catch (error: HlsRefreshRequired) {
                throw error
            } catch (ignored: Throwable) {
                // Any other failure falls through to the next attempt.
            } finally {
                connection.disconnect()
            }
        }
        return null
    }

    /**
     * Segments without a key, or whose key has no URL, are returned as fetched. A failed key fetch
     * gives null, which run turns into Retry. Without an explicit IV, one is derived from the
     * segment's sequence number.
     */
    private fun fetchSegment(segment: KcHlsSegment): ByteArray? {
        val encrypted = fetchBytes(segment.url, maximumSegmentBytes)
                ?: return null
        val encryption = segment.key ?: return encrypted
        val keyUrl = encryption.url ?: return encrypted
        val key = fetchKey(keyUrl) ?: return null
        val iv = encryption.iv ?: KcHlsPlaylistParser.ivFromSequence(
                segment.sequence)
        return decryptAes128(encrypted, key, iv)
    }

    /**
     * The cache is checked and updated in two separate locked blocks, so the network fetch runs
     * outside the lock. The body is capped at 64 bytes, and anything not exactly 16 bytes is
     * cached as null.
     */
    private fun fetchKey(url: String): ByteArray? {
        synchronized(keyCache) {
            if (keyCache.containsKey(url)) return keyCache[url]
        }
        val key = fetchBytes(url, 64L)?.takeIf { it.size == 16 }
        synchronized(keyCache) { keyCache[url] = key }
        return key
    }

    /**
     * Decrypts with NoPadding over the largest multiple of 16 bytes, dropping any trailing partial
     * block. PKCS#7 padding is stripped only when the last n bytes all equal n, for n from 1 to
     * 16. For example, 1,000 bytes decrypt as 992; if those end in four 0x04 bytes, 988 are
     * returned. Input with the wrong sizes comes back unchanged.
     */
    private fun decryptAes128(
        encrypted: ByteArray,
        key: ByteArray,
        iv: ByteArray,
    ): ByteArray {
        if (encrypted.isEmpty() || key.size != 16 || iv.size != 16) {
            return encrypted
        }
        val blockLength = encrypted.size - encrypted.size % 16
        if (blockLength <= 0) return encrypted
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            IvParameterSpec(iv),
        )
        val decrypted = cipher.doFinal(encrypted, 0, blockLength)
        val padding = decrypted.lastOrNull()
                ?.toInt()
                ?.and(0xff) ?: return decrypted
        val end = if (padding in 1..16 && padding <= decrypted.size &&
                (decrypted.size - padding until decrypted.size).all {
                    decrypted[it].toInt() and 0xff == padding
                }) {
            decrypted.size - padding
        } else decrypted.size
        return if (end == decrypted.size) decrypted else decrypted.copyOf(end)
    }

    /**
     * Redirects are followed and the final URL is read back through connection.url. Headers with
     * blank names or values are skipped. extraHeaders are set last, so they replace any same-named
     * value from headers.
     */
    private fun openConnection(
        url: String,
        extraHeaders: Map<String, String>,
    ): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.requestMethod = "GET"
        // Request the body without content encoding, then add the caller's
        // headers and the per-request ones.
        connection.setRequestProperty("Accept-Encoding", "identity")
        headers.forEach { (key, value) ->
            if (key.isNotBlank() && value.isNotBlank()) {
                connection.setRequestProperty(key, value)
            }
        }
        extraHeaders.forEach { (key, value) ->
            if (key.isNotBlank() && value.isNotBlank()) {
                connection.setRequestProperty(key, value)
            }
        }
        return connection
    }

    /**
     * Sums the durations of the first completedSegments segments, clamped to the playlist length.
     */
    private fun processedDurationFor(media: KcHlsMedia, completedSegments: Int): Double {
        var duration = 0.0
        for (index in 0 until minOf(completedSegments, media.segments.size)) {
            duration += media.segments[index].durationMillis.toDouble()
        }
        return duration
    }

    // Segment requests send the URL itself as referer and its scheme and host
    // as origin.
    private fun segmentRequestHeaders(url: String): Map<String, String> {
        // An unparseable URL or one without a host gives an empty origin. openConnection skips
        // blank values, so no Origin header is sent then.
        val parsed = runCatching { URI(url) }.getOrNull()
        val origin = if (parsed?.scheme != null && parsed.host != null) {
            "${parsed.scheme}://${parsed.host}"
        } else ""
        return mapOf(
                "Referer" to url,
                "Origin" to origin,
        )
    }

    /**
     * The play parameter replaces a wrapper URL only when it holds an absolute http or https URL;
     * otherwise the wrapper is kept.
     */
    private fun unwrapPlaybackUrl(url: String): String {
        if (!isKingPlaybackUrl(url)) return url
        val play = queryParameter(url, "play")
        return if (play != null && play.startsWith("http")) play else url
    }

    /**
     * Returns the first parameter whose raw key matches. Its value is URL-decoded, falling back to
     * the raw text if decoding fails, and a key without '=' gives "". For example, a?play=x%3A1#f
     * yields x:1. A '#' at or before the query start is ignored, so the query runs to the end.
     */
    private fun queryParameter(url: String, name: String): String? {
        if (url == "#" || url == "?") return null
        val start = url.indexOf('?')
        if (start < 0) return null
        val fragment = url.indexOf('#')
        val query = url.substring(
                start + 1,
                if (fragment > start + 1) fragment else url.length,
        )
        for (part in query.split('&')) {
            if (part.isEmpty()) continue
            val separator = part.indexOf('=')
            val key = if (separator < 0) part else part.substring(0, separator)
            if (key != name) continue
            val raw = if (separator < 0) "" else part.substring(separator + 1)
            return runCatching {
                URLDecoder.decode(raw, "UTF-8")
            }.getOrDefault(raw)
        }
        return null
    }

    /**
     * A case-insensitive substring test, so these markers match anywhere in the URL, including
     * inside its query.
     */
    private fun isKingPlaybackUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        return "/api/stream_response.php?" in lower ||
                "/api/extractor.php?play=" in lower ||
                "/api/proxy.php?" in lower ||
                "/api/secure_stream.php?" in lower
    }

    /**
     * Reads to end of stream, returning null as soon as the running total would pass the cap. For
     * example, with a cap of 64, a 70-byte body gives null.
     */
    private fun readCapped(
        input: InputStream,
        maximumBytes: Int,
    ): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(65_536)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            if (output.size() + count > maximumBytes) return null
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    /**
     * Numeric fields are read through toString, so both JSON numbers and numeric strings are
     * accepted. A missing field, a version other than 1, an I/O or parse error, or a failed range
     * check all give null.
     */
    private fun readCheckpoint(): ResumeCheckpoint? {
        return try {
            if (!checkpointFile.exists()) return null
            val json = JSONObject(checkpointFile.readText(Charsets.UTF_8))
            if (json.optInt("version") != 1) return null
            ResumeCheckpoint(
                fingerprint = json.optString("fingerprint"),
                completedSegments = json.opt("completedSegments")
                        ?.toString()?.toIntOrNull() ?: return null,
                totalSegments = json.opt("totalSegments")
                        ?.toString()?.toIntOrNull() ?: return null,
                fileBytes = json.opt("fileBytes")
                        ?.toString()?.toLongOrNull() ?: return null,
                processedDurationMs = json.opt("processedDuration")
                        ?.toString()?.toDoubleOrNull() ?: return null,
                initWritten = json.optBoolean("initWritten", false),
            ).takeIf {
                it.fingerprint.isNotEmpty() &&
                        it.completedSegments >= 0 &&
                        it.totalSegments > 0 &&
                        it.completedSegments <= it.totalSegments &&
                        it.fileBytes >= 0L &&
                        it.processedDurationMs >= 0.0
            }
        } catch (ignored: Throwable) {
            null
        }
    }

    /**
     * Writes and syncs a temp file, then renames it over the checkpoint. If the first rename
     * fails, an existing checkpoint is deleted and the rename is tried once more.
     */
    private fun writeCheckpoint(state: ResumeCheckpoint) {
        val json = JSONObject()
                .put("version", 1)
                .put("fingerprint", state.fingerprint)
                .put("completedSegments", state.completedSegments)
                .put("totalSegments", state.totalSegments)
                .put("fileBytes", state.fileBytes)
                .put("processedDuration", state.processedDurationMs)
                .put("initWritten", state.initWritten)
        checkpointFile.parentFile?.mkdirs()
        val temp = File(checkpointFile.path + ".kctmp")
        // JSONObject.toString() escapes all control/quote characters required by JSON.
        FileOutputStream(temp).use { output ->
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        if (!temp.renameTo(checkpointFile)) {
            if (!checkpointFile.exists() || checkpointFile.delete()) {
                temp.renameTo(checkpointFile)
            }
        }
    }

    /**
     * Mirrors the JSON checkpoint. processedDurationMs is stored under the key processedDuration.
     */
    private class ResumeCheckpoint(
        val fingerprint: String,
        val completedSegments: Int,
        val totalSegments: Int,
        val fileBytes: Long,
        val processedDurationMs: Double,
        val initWritten: Boolean,
    )

    /**
     * Raised for 401, 403, 404 and 410 responses. run maps it to NeedsFlutterRefresh wherever it
     * surfaces.
     */
    private class HlsRefreshRequired : Exception()

    companion object {
        private const val maximumSegmentAttempts = 2
        /**
         * This cap applies only to media segments. Keys are capped at 64 bytes, and the init
         * segment only by readCapped's Int.MAX_VALUE limit.
         */
        private const val maximumSegmentBytes = 96L * 1024L * 1024L
        private const val maximumManifestBytes = 512 * 1024
        private const val parallelSegments = 4
        private const val connectTimeoutMs = 30_000
        private const val readTimeoutMs = 75_000
        private const val progressIntervalMs = 1_000L
        private const val minimumFinalBytes = 10L * 1024L
    }
}
