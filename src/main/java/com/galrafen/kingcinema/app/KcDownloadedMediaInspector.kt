/*
 * Validates a finished download by opening it with MediaExtractor and summarising its tracks into
 * a KcDownloadedMediaInspection. The summary records whether the file parsed, video presence, the
 * largest display size, distinct audio MIME types, whether any audio is gallery-compatible,
 * duration in milliseconds and a reason code. inspectForContentType turns a content type into the
 * audio requirement and hands off to inspect. Files that are missing or too small are rejected
 * before any extractor exists, any exception during reading yields unreadable_container, and the
 * extractor is always released in finally.
 */
package com.galrafen.kingcinema.app

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale

/** Checks that a downloaded file carries a video track and, where required, gallery-compatible audio. */
internal object KcDownloadedMediaInspector {
    /**
     * 10 KiB; a smaller file or a non-file path is reported as invalid_source without being
     * parsed.
     */
    private const val minimumVideoBytes = 10L * 1024L

    /**
     * Matching ignores case and surrounding whitespace, so " Movie " requires audio; every other
     * value, including an empty string, does not.
     */
    fun contentTypeRequiresAudio(contentType: String): Boolean =
        when (contentType.trim().lowercase(Locale.ROOT)) {
            "movie", "episode", "anime_movie", "anime_episode", "anime_series",
            "wrestling" -> true
            else -> false
        }

    fun inspectForContentType(file: File, contentType: String): KcDownloadedMediaInspection =
        inspect(file, contentTypeRequiresAudio(contentType))

    fun inspect(file: File, requireAudio: Boolean): KcDownloadedMediaInspection {
        if (!file.isFile || file.length() < minimumVideoBytes) {
            return KcDownloadedMediaInspection(
                false, false, 0, 0, false, emptyList(), false, requireAudio, 0L, "invalid_source",
            )
        }
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            var duration = 0L
            var width = 0
            var height = 0
            var hasVideo = false
            val audioMimes = linkedSetOf<String>()
            var firstAudioTrack = -1
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                // Duration is the longest durationUs of any track, in microseconds; a missing,
                // unreadable or negative value counts as 0.
                duration = maxOf(duration, mediaFormatLong(format, "durationUs"))
                // A missing or null MIME becomes an empty string, which matches neither the video
                // nor the audio branch, so that track only contributes to duration.
                val mime = if (format.containsKey(MediaFormat.KEY_MIME))
                    format.getString(MediaFormat.KEY_MIME)?.trim()?.lowercase(Locale.ROOT).orEmpty()
                else ""
                if (mime.startsWith("video/")) {
                    hasVideo = true
                    val candidateWidth = mediaFormatInteger(format, MediaFormat.KEY_WIDTH)
                    val candidateHeight = mediaFormatInteger(format, MediaFormat.KEY_HEIGHT)
                    // Rotation modulo 180 swaps the sides for 90 and 270 but not for 0 or 180; a
                    // 1920x1080 track rotated 90 reports 1080x1920.
                    val rotation = mediaFormatInteger(format, MediaFormat.KEY_ROTATION) % 180
                    val displayWidth = if (rotation != 0) candidateHeight else candidateWidth
                    val displayHeight = if (rotation != 0) candidateWidth else candidateHeight
                    // When there are several video tracks, the largest pixel area wins, computed
                    // in Long so large sizes cannot overflow Int; a track with a zero side never
                    // replaces the current choice.
                    if (displayWidth > 0 && displayHeight > 0 &&
                        displayWidth.toLong() * displayHeight > width.toLong() * height
                    ) {
                        width = displayWidth
                        height = displayHeight
                    }
                }
                if (mime.startsWith("audio/")) {
                    // The linked set drops duplicate MIME types and keeps first-seen order for the
                    // reported list.
                    audioMimes += mime
                    if (firstAudioTrack < 0) firstAudioTrack = index
                }
            }
            // The ADTS probe runs only for files with an .mp4 extension that have an audio track,
            // and it examines only the first audio track found.
            val firstAudioSampleIsAdts = file.extension.equals("mp4", ignoreCase = true) &&
                firstAudioTrack >= 0 &&
                firstAudioSampleHasAdtsHeader(extractor, firstAudioTrack)
            // An ADTS first sample makes galleryAudio false even when a listed MIME is present;
            // otherwise one listed MIME among the audio tracks is enough.
            val galleryAudio = audioMimes.any {
                !firstAudioSampleIsAdts && it in galleryCompatibleAudioMimes
            }
            KcDownloadedMediaInspection(
                true,
                hasVideo,
                width,
                height,
                audioMimes.isNotEmpty(),
                audioMimes.toList(),
                galleryAudio,
                requireAudio,
                duration / 1_000L,
                when {
                    // Reasons are checked in this order, so a missing video track outranks audio
                    // problems, and audio faults are only reported when requireAudio is set; a
                    // silent file that needs no audio is ok.
                    !hasVideo -> "missing_video_track"
                    requireAudio && audioMimes.isEmpty() -> "missing_audio_track"
                    requireAudio && !galleryAudio -> if (firstAudioSampleIsAdts)
                        "adts_audio_inside_mp4" else "unsupported_audio_codec"
                    else -> "ok"
                },
            )
        } catch (_: Throwable) {
            // Any failure in setDataSource or track reading reports the file as unparsed, with the
            // caller's requireAudio preserved.
            KcDownloadedMediaInspection(
                false, false, 0, 0, false, emptyList(), false, requireAudio, 0L, "unreadable_container",
            )
        } finally {
            runCatching { extractor.release() }
        }
    }

    /**
     * Absent keys, negative values and read errors all collapse to 0, so the callers compare plain
     * numbers without null checks.
     */
    private fun mediaFormatInteger(format: MediaFormat, key: String): Int = try {
        if (format.containsKey(key)) format.getInteger(key).coerceAtLeast(0) else 0
    } catch (_: Throwable) { 0 }

    private fun mediaFormatLong(format: MediaFormat, key: String): Long = try {
        if (format.containsKey(key)) format.getLong(key).coerceAtLeast(0) else 0
    } catch (_: Throwable) { 0 }

    /** Looks for an ADTS sync word at the start of the track's first sample. */
    private fun firstAudioSampleHasAdtsHeader(
        extractor: MediaExtractor,
        trackIndex: Int,
    ): Boolean = try {
        // The track must be selected before seeking and reading; the finally unselects it so no
        // track stays selected on the shared extractor.
        extractor.selectTrack(trackIndex)
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        // The buffer must hold the whole sample, or the read fails: the track's largest sample
        // size, and at least 8191 bytes, the largest ADTS frame.
        val header = ByteBuffer.allocate(
            maxOf(8192, mediaFormatInteger(extractor.getTrackFormat(trackIndex), MediaFormat.KEY_MAX_INPUT_SIZE))
        )
        val size = extractor.readSampleData(header, 0)
        // Fewer than two bytes read, including the -1 returned when no sample is available, counts
        // as no ADTS header.
        size >= 2 && (header.get(0).toInt() and 0xff) == 0xff &&
            (header.get(1).toInt() and 0xf6) == 0xf0
    } catch (_: Throwable) { false } finally {
        runCatching { extractor.unselectTrack(trackIndex) }
    }

    /**
     * Compared against the already lowercased MIME; any codec not listed leads to
     * unsupported_audio_codec when audio is required.
     */
    private val galleryCompatibleAudioMimes = setOf(
        "audio/mp4a-latm", "audio/aac", "audio/mpeg", "audio/3gpp",
        "audio/amr-wb", "audio/opus", "audio/vorbis", "audio/flac",
    )
}
