/*
 * Serves a Flutter method channel that turns a local video file into a small JPEG thumbnail in the
 * app cache. onMethodCall checks and clamps the arguments on the main thread, then queues the work
 * on a single background thread. extract picks a frame time and decodes a frame bounded to
 * maxDimension, and encodeBounded lowers JPEG quality, then size, until the bytes fit maxBytes.
 * The file is written under a random name, and the result map goes back through the main-thread
 * handler. The disposed flag, shared by both threads, stops replies once dispose has run, and any
 * file produced after that point is deleted.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.roundToInt

internal class KcStoryVideoThumbnail(
    context: Context,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {
    private val appContext = context.applicationContext
    private val channel = MethodChannel(messenger, CHANNEL)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so extractions run one at a time in arrival order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read from both the worker and the main thread, hence atomic.
     */
    private val disposed = AtomicBoolean(false)

    init {
        channel.setMethodCallHandler(this)
    }

    fun dispose() {
        // compareAndSet makes a second dispose a no-op; shutdownNow interrupts running work and
        // discards queued extractions.
        if (!disposed.compareAndSet(false, true)) return
        channel.setMethodCallHandler(null)
        executor.shutdownNow()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "extract") {
            result.notImplemented()
            return
        }

        val sourcePath = call.argument<String>("path")?.trim().orEmpty()
        // Caller values are clamped: maxDimension 2000 becomes 720 and 100 becomes 240; maxBytes
        // stays within 64 KiB to 768 KiB and quality within 55 to 90.
        val maxDimension = (call.argument<Number>("maxDimension")?.toInt() ?: DEFAULT_MAX_DIMENSION)
            .coerceIn(240, DEFAULT_MAX_DIMENSION)
        val maxBytes = (call.argument<Number>("maxBytes")?.toInt() ?: DEFAULT_MAX_BYTES)
            .coerceIn(64 * 1024, DEFAULT_MAX_BYTES)
        val jpegQuality = (call.argument<Number>("jpegQuality")?.toInt() ?: 86)
            .coerceIn(55, 90)

        // Blank paths are rejected on the main thread before any work is queued.
        if (sourcePath.isBlank()) {
            result.error("bad_source", "Video path is empty", null)
            return
        }

        // Older platforms report no thumbnail instead of an error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            result.success(null)
            return
        }

        executor.execute {
            // Filled only after extract returns, so the catch deletes a finished file only when a
            // later step fails; extract removes its own partial output.
            var generatedPath = ""
            try {
                val output = extract(sourcePath, maxDimension, maxBytes, jpegQuality)
                generatedPath = output["path"]?.toString().orEmpty()
                // Replies are posted to the main looper because Flutter results are answered on
                // the platform thread; if dispose ran meanwhile, the new file is deleted instead
                // of reported.
                mainHandler.post {
                    if (disposed.get()) {
                        deleteQuietly(generatedPath)
                    } else {
                        result.success(output)
                    }
                }
            } catch (error: Throwable) {
                deleteQuietly(generatedPath)
                mainHandler.post {
                    // After dispose, a failure is dropped without a reply.
                    if (!disposed.get()) {
                        result.error(
                            "thumbnail_unavailable",
                            error.message ?: error.javaClass.simpleName,
                            null
                        )
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun extract(
        sourcePath: String,
        maxDimension: Int,
        maxBytes: Int,
        initialQuality: Int
    ): Map<String, Any> {
        // extract enforces the same platform floor as onMethodCall on its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            throw UnsupportedOperationException(
                "Bounded frame extraction requires Android 8.1"
            )
        }
        // canonicalFile resolves symlinks and relative segments before the readability checks.
        val source = File(sourcePath).canonicalFile
        if (!source.isFile || !source.canRead()) {
            throw IllegalArgumentException("Video is not readable")
        }
        val size = source.length()
        // Empty files and files over MAX_SOURCE_BYTES (200 MiB) are rejected before any decoding.
        if (size <= 0L || size > MAX_SOURCE_BYTES) {
            throw IllegalArgumentException("Video size is outside the Story limit")
        }

        val cacheDir = File(appContext.cacheDir, "story_video_thumbnails")
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw IllegalStateException("Thumbnail cache is unavailable")
        }
        // Each extraction first removes cache files older than six hours, so the directory does
        // not grow without bound.
        cleanupStale(cacheDir)

        val retriever = MediaMetadataRetriever()
        var frame: Bitmap? = null
        var bounded: Bitmap? = null
        try {
            retriever.setDataSource(source.absolutePath)
            // A missing, unparsable or negative duration is treated as 0, which selects the first
            // frame.
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.takeIf { it >= 0L }
                ?: 0L
            // One second into longer clips, a third of the way into short ones,
            // otherwise the first frame.
            val preferredTimeUs = when {
                durationMs >= 3_000L -> 1_000_000L
                // Times are in microseconds: a 1,200 ms clip gives 400 ms, that is 400,000 µs.
                durationMs > 500L -> (durationMs / 3L) * 1_000L
                else -> 0L
            }
            val srcWidth = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()
                ?.takeIf { it >= 0 }
                ?: 0
            val srcHeight = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()
                ?.takeIf { it >= 0 }
                ?: 0
            // Negative or unparsable sizes became 0 above, so this also rejects unreadable
            // metadata.
            if (srcWidth <= 0 || srcHeight <= 0) {
                throw IllegalStateException("Video dimensions are unavailable")
            }
            // Example: 1920x1080 with maxDimension 720 scales by 0.375 to 720x405.
            val requested = boundedDimensions(srcWidth, srcHeight, maxDimension)
            val candidate = retriever.getScaledFrameAtTime(
                preferredTimeUs,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                requested.first,
                requested.second
            )
            if (candidate == null) {
                throw IllegalStateException("Video has no decodable frame")
            }
            frame = candidate
            // The decoded frame is bounded again from its own size, since the code does not rely
            // on it matching the request.
            val normalized = boundedDimensions(
                frame.width,
                frame.height,
                maxDimension
            )
            // When no scaling is needed, the frame itself is reused, which the finally block
            // accounts for when recycling.
            bounded = if (
                frame.width == normalized.first &&
                frame.height == normalized.second
            ) {
                frame
            } else {
                Bitmap.createScaledBitmap(
                    frame,
                    normalized.first,
                    normalized.second,
                    true
                )
            }

            // Null means no attempt fit under maxBytes.
            val encoded = encodeBounded(bounded, maxBytes, initialQuality)
                ?: throw IllegalStateException("JPEG exceeds the cache limit")
            val baseName = UUID.randomUUID().toString()
            // Bytes go to a .tmp name first and are synced to disk, so no half-written file ever
            // appears under the .jpg name.
            val temporary = File(cacheDir, "$baseName.tmp")
            val target = File(cacheDir, "$baseName.jpg")
            try {
                FileOutputStream(temporary).use { stream ->
                    stream.write(encoded.bytes)
                    stream.fd.sync()
                }
                // copyTo with overwrite false throws if the target exists; the random UUID name
                // makes a clash unlikely.
                if (!temporary.renameTo(target)) {
                    // Fall back to copying when the rename fails.
                    temporary.copyTo(target, overwrite = false)
                    temporary.delete()
                }
            } finally {
                // Removes the .tmp if the write, sync or copy failed midway.
                if (temporary.exists()) temporary.delete()
            }
            // The file on disk is checked against maxBytes again; an empty or oversized result is
            // deleted and reported as an error.
            if (!target.isFile || target.length() <= 0L || target.length() > maxBytes) {
                deleteQuietly(target.absolutePath)
                throw IllegalStateException("JPEG output is invalid")
            }
            return mapOf(
                "path" to target.absolutePath,
                "bytes" to target.length(),
                "width" to encoded.width,
                "height" to encoded.height,
                "mimeType" to "image/jpeg"
            )
        } finally {
            // bounded can be the same object as frame; the identity check keeps it from being
            // recycled twice.
            if (bounded != null && bounded !== frame && !bounded.isRecycled) {
                bounded.recycle()
            }
            if (frame != null && !frame.isRecycled) frame.recycle()
            // The retriever is released on every path, including failures.
            retriever.release()
        }
    }

    /**
     * Holds the JPEG bytes with the size they were encoded at, which is smaller than the input
     * bitmap once downscaling has happened.
     */
    data class EncodedFrame(
        val bytes: ByteArray,
        val width: Int,
        val height: Int
    )

    /**
     * Tries up to eight encodes: quality drops by 9 to a floor of 60, then each later attempt
     * shrinks the bitmap to 82% at quality 60. From 86 the qualities are 86, 77, 68, 60; then
     * 720x405 becomes 590x332, and so on.
     */
    private fun encodeBounded(
        source: Bitmap,
        maxBytes: Int,
        initialQuality: Int
    ): EncodedFrame? {
        var current = source
        /**
         * Marks bitmaps created here, so the caller's source is never recycled by this method.
         */
        var currentOwned = false
        var quality = initialQuality
        try {
            repeat(8) {
                val output = ByteArrayOutputStream()
                val compressed = current.compress(
                    Bitmap.CompressFormat.JPEG,
                    quality,
                    output
                )
                // A failed compress gives up at once instead of retrying.
                if (!compressed) return null
                val bytes = output.toByteArray()
                if (bytes.isNotEmpty() && bytes.size <= maxBytes) {
                    return EncodedFrame(bytes, current.width, current.height)
                }
                if (quality > 60) {
                    quality = (quality - 9).coerceAtLeast(60)
                } else {
                    val nextWidth = (current.width * 0.82).roundToInt().coerceAtLeast(1)
                    val nextHeight = (current.height * 0.82).roundToInt().coerceAtLeast(1)
                    // Stops once shrinking no longer changes the size; at 1x1, for example,
                    // rounding keeps 1.
                    if (nextWidth == current.width && nextHeight == current.height) {
                        return null
                    }
                    val scaled = Bitmap.createScaledBitmap(
                        current,
                        nextWidth,
                        nextHeight,
                        true
                    )
                    // The previous intermediate bitmap is freed before it is replaced.
                    if (currentOwned && !current.isRecycled) current.recycle()
                    current = scaled
                    currentOwned = true
                    quality = 60
                }
            }
            return null
        } finally {
            // The last intermediate is freed; the returned bytes were already copied out by
            // toByteArray.
            if (currentOwned && !current.isRecycled) {
                current.recycle()
            }
        }
    }

    /**
     * Shrinks so the longest side is at most maxDimension while keeping the aspect ratio; it never
     * enlarges, and non-positive input yields a maxDimension square.
     */
    private fun boundedDimensions(
        width: Int,
        height: Int,
        maxDimension: Int
    ): Pair<Int, Int> {
        if (width <= 0 || height <= 0) {
            return Pair(maxDimension, maxDimension)
        }
        val longest = max(width, height)
        if (longest <= maxDimension) return Pair(width, height)
        val scale = maxDimension.toDouble() / longest.toDouble()
        // Each side is at least 1, so a very thin frame still gets a valid size.
        return Pair(
            (width * scale).roundToInt().coerceAtLeast(1),
            (height * scale).roundToInt().coerceAtLeast(1)
        )
    }

    private fun cleanupStale(directory: File) {
        val cutoff = System.currentTimeMillis() - STALE_CACHE_MS
        // listFiles returns null when the directory cannot be listed, which skips cleanup.
        directory.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < cutoff) file.delete()
        }
    }

    private fun deleteQuietly(path: String) {
        // Blank paths are skipped, which covers the case where no file was generated.
        if (path.isBlank()) return
        try {
            File(path).delete()
        } catch (_: Throwable) {
            // Cleanup is opportunistic.
        }
    }

    companion object {
        private const val CHANNEL = "kingcinema/story_video_thumbnail"
        private const val MAX_SOURCE_BYTES = 200L * 1024L * 1024L
        private const val DEFAULT_MAX_DIMENSION = 720
        private const val DEFAULT_MAX_BYTES = 768 * 1024
        private const val STALE_CACHE_MS = 6L * 60L * 60L * 1000L
    }
}
