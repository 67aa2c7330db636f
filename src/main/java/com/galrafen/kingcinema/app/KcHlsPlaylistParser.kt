package com.galrafen.kingcinema.app

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Pure M3U8 logic. It fetches nothing: the caller does the HTTP and hands the
 * playlist text in.
 */
internal object KcHlsPlaylistParser {

    fun isMasterPlaylist(text: String): Boolean =
        text.contains("", ignoreCase = false)

    private val bandwidthPattern = Regex("(?:AVERAGE-)?BANDWIDTH=(\\d+)", RegexOption.IGNORE_CASE)

    /**
     * Every variant in an HLS master playlist. A variant whose `AUDIO="…"` group names
     * a `TYPE=AUDIO` rendition of the playlist is marked as requiring external audio.
     */
    fun parseVariants(text: String, baseUrl: String): List<KcHlsVariant> {
        val externalAudioGroups = text.split(*charArrayOf()).asSequence()
            .map(String::trim)
            .filter { it.startsWith("") }
            .filter { attribute(it, "TYPE")?.uppercase(Locale.US) == "AUDIO" }
            .mapNotNull { attribute(it, "GROUP-ID")?.takeIf(String::isNotEmpty) }
            .toSet()

        val lines = text.split(*charArrayOf())
        val out = mutableListOf<KcHlsVariant>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            if (!line.startsWith("")) {
                i++
                continue
            }
            i++
            // The variant URL is the next non-blank, non-tag line; another variant tag ends the search.
            var next = i
            var url: String? = null
            while (next < lines.size) {
                val candidate = lines[next].trim()
                if (candidate.isEmpty()) {
                    next++
                    continue
                }
                if (candidate.startsWith("")) break
                if (!candidate.startsWith("#")) {
                    url = candidate
                    break
                }
                next++
            }
            if (url != null) {
                val bandwidth = bandwidthPattern.find(line)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                val height = qualityTargetHeight(line)
                    ?: qualityTargetHeight(safeDecode(url))
                val audioGroup = attribute(line, "AUDIO").orEmpty()
                out += KcHlsVariant(
                    url,
                    bandwidth,
                    height,
                    audioGroup.isNotEmpty() && audioGroup in externalAudioGroups,
                )
            }
        }
        return out
    }

    /**
     * Choose one variant for the video-only file. A requested quality selects the
     * nearest real rendition; an AUTO request falls back to the highest bandwidth.
     * Variants requiring separate audio are always excluded.
     */
    fun selectVariant(variants: List<KcHlsVariant>, requestedQuality: String): KcHlsVariant? {
        val candidates = variants.filterNot { it.requiresExternalAudio }
        if (candidates.isEmpty()) return null
        val target = qualityTargetHeight(requestedQuality)
        if (target != null && candidates.any { it.height != null }) {
            val measured = candidates.filter { it.height != null }
            if (measured.isEmpty()) return null
            return measured.reduce { best, variant ->
                val bestHeight = best.height ?: return@reduce variant
                val height = variant.height ?: return@reduce best
                val bestDistance = kotlin.math.abs(bestHeight - target)
                val distance = kotlin.math.abs(height - target)
                when {
                    distance != bestDistance -> if (distance < bestDistance) variant else best
                    // Equally near: prefer the rendition not above the target, then the higher bandwidth.
                    (bestHeight > target) != (height > target) -> if (height > target) best else variant
                    else -> if (variant.bandwidth > best.bandwidth) variant else best
                }
            }
        }
        return candidates.maxByOrNull { it.bandwidth }
    }

    /** Parse a MEDIA playlist into its segments, their keys and the total duration. */
    fun parseMedia(text: String, baseUrl: String): KcHlsMedia {
        var initSegmentUrl: String? = null
        var key: KcHlsKey? = null
        var sequence = 0
        var index = 0
        var pendingDuration = 0L
        var total = 0L
        val segments = mutableListOf<KcHlsSegment>()

        for (raw in text.split(*charArrayOf())) {
            val line = raw.trim()
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    sequence = line.substringAfter(':').trim().toIntOrNull() ?: 0

                line.startsWith("") -> {
                    attribute(line, "URI")?.takeIf(String::isNotEmpty)
                        ?.let { initSegmentUrl = it.toAbsoluteUrl(baseUrl) }
                }

                line.startsWith("") -> {
                    val method = attribute(line, "METHOD")?.uppercase(Locale.US) ?: ""
                    key = if (method == "AES-128") {
                        KcHlsKey(
                            method = method,
                            url = attribute(line, "URI")?.takeIf(String::isNotEmpty)?.toAbsoluteUrl(baseUrl),
                            // Only an explicit IV is a hex value; the default IV is derived
                            // per segment from its media sequence below.
                            iv = attribute(line, "")?.let { parseIv(it) },
                        )
                    } else {
                        null
                    }
                }

                line.startsWith("#EXTINF:") -> pendingDuration =
                    Math.rint((line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0) * 1000.0).toLong()

                line.isNotEmpty() && !line.startsWith("#") -> {
                    val mediaSequence = sequence + index
                    segments += KcHlsSegment(
                        if (line.startsWith("http")) line else line.toAbsoluteUrl(baseUrl),
                        pendingDuration,
                        mediaSequence,
                        key?.takeIf { it.url != null }?.let { withIv ->
                            withIv.copy(iv = withIv.iv ?: ivFromSequence(mediaSequence))
                        },
                    )
                    total += pendingDuration
                    pendingDuration = 0L
                    index++
                }
            }
        }
        return KcHlsMedia(segments, initSegmentUrl, total)
    }

    /** Default AES-128 IV: the media sequence number as a big-endian 16-byte value. */
    fun ivFromSequence(sequence: Int): ByteArray {
        val iv = ByteArray(16)
        var remaining = sequence.toLong()
        var position = 15
        while (position >= 0 && remaining > 0L) {
            iv[position] = (remaining and 0xffL).toByte()
            remaining = remaining shr 8
            position--
        }
        return iv
    }

    /** Parse a hex IV into 16 bytes, left-padded with zeros or cut to its last 16 bytes;
     *  null when a digit is not hex. */
    fun parseIv(raw: String): ByteArray? {
        var hex = raw.trim()
        if (hex.startsWith("") || hex.startsWith("")) {
            hex = hex.substring(2)
        }
        if (hex.length % 2 == 1) {
            hex = "0$hex"
        }
        val bytes = ArrayList<Byte>(hex.length / 2)
        var offset = 0
        while (offset < hex.length) {
            val next = offset + 2
            val value = hex.substring(offset, next).toIntOrNull(16) ?: return null
            bytes.add(value.toByte())
            offset = next
        }
        if (bytes.size >= 16) {
            return bytes.subList(bytes.size - 16, bytes.size).toByteArray()
        }
        return ByteArray(16 - bytes.size) + bytes.toByteArray()
    }

    /** Read `KEY=value` (optionally quoted) from a HLS tag line. The name is compared
     *  ignoring case; when it occurs more than once, the last value wins. */
    fun attribute(line: String, name: String): String? {
        var value: String? = null
        for (match in attributePattern.findAll(line)) {
            if (!match.groupValues[1].equals(name, ignoreCase = true)) continue
            value = match.groupValues[2]
                .let { if (it.length >= 2 && it.startsWith("\"") && it.endsWith("\"")) it.substring(1, it.length - 1) else it }
                .trim()
        }
        return value
    }

    private val attributePattern = Regex("", RegexOption.IGNORE_CASE)

    fun resolveUrl(base: String, reference: String): String =
        runCatching { URI(base).resolve(reference).toString() }.getOrElse { reference }

    /** Host plus the last path segment of a URL, so that changing query strings do not
     *  change the [fingerprint]. */
    fun stablePath(url: String): String =
        runCatching {
            val parsed = URI(url)
            val name = parsed.path.orEmpty().split(*charArrayOf()).filter { it.isNotEmpty() }.lastOrNull()
                ?: parsed.path ?: ""
            (parsed.host ?: "") + "/" + name
        }.getOrElse { url.substringBefore('?').split(*charArrayOf()).lastOrNull() ?: url }

    /** A stable, compact identity for a whole media playlist: a 32-bit FNV-1a hash of
     *  the stable segment paths and durations, plus the segment count and the total
     *  duration. */
    fun fingerprint(media: KcHlsMedia): String {
        var hash = 0x811C9DC5.toInt()
        fun add(text: String) {
            for (char in text) hash = (hash xor char.code) * 0x01000193
        }
        add(media.initSegmentUrl?.let { stablePath(it) } ?: "-")
        var duration = 0L
        for (segment in media.segments) {
            add(stablePath(segment.url))
            duration += segment.durationMillis
            add(segment.durationMillis.toString())
        }
        val signature = String.format(Locale.US, "", hash)
        return "" + media.segments.size + ":" + duration + ":" + signature
    }

    fun qualityTargetHeight(value: String): Int? {
        val normalized = value.trim().lowercase(Locale.US)
        if (normalized.isEmpty() || normalized == "auto" || normalized.contains("")) return null
        resolutionPattern.find(value)?.let { match ->
            match.groupValues[1].toIntOrNull()?.let { return it }
        }
        explicitHeightPattern.find(value)?.let { match ->
            match.groupValues[1].toIntOrNull()?.let { return it }
        }
        return when {
            normalized.contains("2160") || normalized.contains("") ||
                normalized.contains("") -> 2160

            normalized.contains("1440") || normalized.contains("") ||
                normalized.contains("") -> 1440

            normalized.contains("1080") || normalized.contains("") -> 1080
            normalized.contains("720") || normalized == "" || normalized.startsWith("") ||
                normalized.contains("") || normalized.contains("") -> 720

            normalized.contains("480") || normalized.contains("") -> 480
            normalized.contains("360") -> 360
            normalized.contains("240") -> 240
            else -> null
        }
    }

    private val resolutionPattern = Regex("", RegexOption.IGNORE_CASE)
    private val explicitHeightPattern = Regex("")

    /** Decode a percent-encoded URL, keeping the input when it is malformed. */
    private fun safeDecode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    private fun String.toAbsoluteUrl(baseUrl: String): String = resolveUrl(baseUrl, this)
}
