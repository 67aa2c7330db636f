/*
 * Summarizes why a process exited as a map of clamped numbers, strings and string lists. collect
 * clamps the exit fields first. For ANR and native-crash reasons it then reads the trace stream
 * under size and time limits and hands the bytes to anr or tombstone. anr scans a text thread dump
 * for the main thread's state and frames, and for raster-thread native frames. tombstone decodes a
 * protobuf tombstone through the small Wire reader, which yields Field and Slice values. collect
 * reports each failure as a trace_state value instead of throwing.
 */
package com.galrafen.kingcinema.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale

internal object KcOwnProcessExitDiagnostics {
    /**
     * 1 shl 20 is 1,048,576 bytes, the limit shared by readBounded and both parsers.
     */
    const val MAX_TRACE_BYTES = 1 shl 20
    private const val MAX_FRAMES = 8
    /**
     * Matches a bare library file name: "lib", 1 to 100 characters from the allowed set, then
     * ".so".
     */
    private val module = Regex("lib[A-Za-z0-9_.+\\-]{1,100}\\.so")
    /**
     * Group 1 is the qualified method in a line such as "at a.b.C.run(", taken up to the opening
     * parenthesis.
     */
    private val javaFrame = Regex("^\\s*at ([A-Za-z0-9_.$]+\\.[A-Za-z0-9_$<>]+)\\(")
    /**
     * Group 1 is a quoted thread name of up to 48 characters that is followed by whitespace.
     */
    private val threadHeader = Regex("^\"([^\"\\r\\n]{1,48})\"\\s+")
    /**
     * Accepts the thread names "raster", "1.raster" or "io.flutter.raster".
     */
    private val rasterThread = Regex("^(?:[0-9]+\\.|io\\.flutter\\.)?raster$")
    /**
     * An optional "native:" prefix, then "#NN pc HEX token". Group 1 is the pc value and group 2
     * the mapping token.
     */
    private val nativeFrame = Regex(
        "^(?:native:\\s*)?#\\d{2,3}\\s+pc\\s+([0-9a-fA-F]{1,16})\\s+(\\S+)"
    )
    /**
     * Java frames are kept only when they start with one of these prefixes, so other class names
     * never reach the result.
     */
    private val allowedJavaPrefixes =
        listOf(
            "android.",
            "androidx.",
            "java.",
            "javax.",
            "kotlin.",
            "io.flutter.",
            "com.google.",
            "com.galrafen.kingcinema.",
            "uz.shs.better_player_plus.",
            "org.chromium.",
            "com.ryanheise.",
            "dev.fluttercommunity.",
            "com.pichillilorenzo.",
            "com.dexterous."
        )

    fun collect(
        apiLevel: Int,
        reason: String,
        importance: Int,
        status: Int,
        pssKb: Long,
        rssKb: Long,
        trace: () -> InputStream?
    ): Map<String, Any> {
        // Each number is clamped to a fixed range. trace_kind stays "unavailable" unless the
        // parsed details overwrite it.
        val result = mutableMapOf<String, Any>(
            "android_api" to apiLevel.coerceIn(30, 1_000),
            "importance" to importance.coerceIn(0, 1_000),
            "status" to status.coerceIn(0, 255),
            "pss_kb" to pssKb.coerceIn(0L, 67_108_864L),
            "rss_kb" to rssKb.coerceIn(0L, 67_108_864L),
            "trace_kind" to "unavailable"
        )
        // For any other reason the trace supplier is never invoked.
        if (reason != "anr" && reason != "native_crash") return result
        // Native-crash traces are read only on API level 31 and above.
        if (reason == "native_crash" && apiLevel < 31) {
            result["trace_state"] = "unsupported_android"
            return result
        }
        try {
            val stream = trace()
            if (stream == null) {
                result["trace_state"] = "missing"
                return result
            }
            // use closes the stream even when readBounded returns null or throws.
            val bytes = stream.use(::readBounded)
            if (bytes == null) {
                result["trace_state"] = "read_limit"
                return result
            }
            val details = if (reason == "anr") anr(bytes) else tombstone(bytes)
            // putAll runs after trace_state is set, so its trace_kind value replaces the default.
            result["trace_state"] = if (details.isEmpty()) "unrecognized" else "available"
            result.putAll(details)
        } catch (_: Exception) {
            // This also catches exceptions thrown by the trace supplier itself.
            result["trace_state"] = "read_failed"
        }
        return result
    }

    fun anr(bytes: ByteArray): Map<String, Any> {
        if (bytes.isEmpty() || bytes.size > MAX_TRACE_BYTES) return emptyMap()
        val text = String(bytes, Charsets.UTF_8)
        val java = mutableListOf<String>()
        val raster = mutableListOf<String>()
        var currentThread = ""
        var mainState = ""
        // At most 16,000 lines are examined, even within the byte limit.
        for (line in text.lineSequence().take(16_000)) {
            val trimmed = line.trim()
            if (trimmed.startsWith("----- end ")) break
            if (trimmed.startsWith('"')) {
                // A header that fails the regex sets currentThread to "", so its frames match
                // neither branch below.
                currentThread = threadHeader.find(trimmed)?.groupValues?.get(1).orEmpty()
                // Only the first "main" header sets the state. For example, a header ending in
                // "TimedWaiting" yields "timed_waiting", and "Suspended" yields "unknown".
                if (currentThread == "main" && mainState.isEmpty()) {
                    // The thread state is the last word of the header line.
                    mainState = when (
                        val raw = trimmed.substringAfterLast(' ').lowercase(Locale.ROOT)
                    ) {
                        "sleeping", "timed_waiting", "timedwaiting", "native", "blocked", "runnable", "waiting" ->
                            raw.replace("timedwaiting", "timed_waiting")
                        else -> "unknown"
                    }
                }
                continue
            }
            when {
                // Because when picks the first true branch, lines from the main thread never reach
                // the raster branch.
                currentThread == "main" && java.size < MAX_FRAMES ->
                    javaFrame.find(trimmed)?.groupValues?.get(1)
                        ?.takeIf { frame ->
                            frame.length <= 160 && allowedJavaPrefixes.any(frame::startsWith)
                        }
                        ?.let(java::add)
                raster.size < MAX_FRAMES && rasterThread.matches(currentThread) -> {
                    // A non-matching line skips the rest of this iteration, including the
                    // early-exit check.
                    val match = nativeFrame.find(trimmed) ?: continue
                    // Directory and "!" prefixes are stripped. For example, "base.apk!libapp.so"
                    // becomes "libapp.so", and with pc "1A2B" the entry is "libapp.so:1a2b".
                    val leaf = match.groupValues[2].substringAfterLast('/')
                        .substringAfterLast('!')
                    if (module.matches(leaf)) {
                        val segment = match.groupValues[1].lowercase(Locale.ROOT)
                        raster += "$leaf:$segment"
                    }
                }
            }
            // The scan stops once both lists hold MAX_FRAMES entries.
            if (java.size == MAX_FRAMES && raster.size == MAX_FRAMES) break
        }
        // Java frames exist only after a main header has set mainState, so this rejects dumps with
        // neither a main thread nor raster frames.
        if (mainState.isEmpty() && raster.isEmpty()) return emptyMap()
        return buildMap {
            put("trace_kind", "anr")
            put("main_state", mainState.ifEmpty { "unknown" })
            put("anr_frames", java)
            if (raster.isNotEmpty()) put("native_frames", raster)
        }
    }

    // Reads a protobuf tombstone and extracts the crashing thread's native frames.
    fun tombstone(bytes: ByteArray): Map<String, Any> = try {
        if (bytes.isEmpty() || bytes.size > MAX_TRACE_BYTES) {
            emptyMap()
        } else {
            val root = Wire(bytes).fields()
            // Field 6 holds the crashing thread id. A missing or non-positive id yields an empty
            // result.
            val selected = root.find { it.number == 6 }?.integer
            if (selected == null || selected <= 0L) {
                emptyMap()
            } else {
                // The first 256 field-16 entries are decoded, and the one whose field 1 equals the
                // selected id is chosen.
                val thread = root.asSequence()
                    .filter { it.number == 16 && it.message != null }
                    .take(256)
                    .map { Wire(it.message!!).fields() }
                    .firstOrNull { fields -> fields.any { it.number == 1 && it.integer == selected } }
                // From field 2 of that thread, up to 64 field-4 frames are inspected and the first
                // MAX_FRAMES naming a library are kept.
                val frames = thread?.find { it.number == 2 }?.message?.let { data ->
                    Wire(data).fields().asSequence()
                        .filter { it.number == 4 && it.message != null }
                        .take(64)
                        .mapNotNull { field ->
                            val frame = Wire(field.message ?: return@mapNotNull null).fields()
                            // The file name comes from field 6, is limited to 4,096 bytes and is
                            // reduced to its last path segment.
                            val file = frame.find { it.number == 6 }?.message
                                ?.utf8(4_096)?.substringAfterLast('/')
                            // The build id comes from field 8 and is kept only if it has 8 to 64
                            // hex characters.
                            val buildId = frame.find { it.number == 8 }?.message
                                ?.utf8(64)?.takeIf { Regex("[a-fA-F0-9]{8,64}").matches(it) }
                                ?.lowercase(Locale.ROOT)
                            if (file != null && module.matches(file)) {
                                val offset = frame.find { it.number == 1 }?.integer ?: 0L
                                // The offset is printed in hex. For example, 4660 with build id
                                // "ABCDEF12" gives "libapp.so:1234:abcdef12".
                                if (buildId == null) "$file:${offset.toString(16)}"
                                else "$file:${offset.toString(16)}:$buildId"
                            } else null
                        }
                        .take(MAX_FRAMES)
                        .toList()
                }.orEmpty()
                if (frames.isEmpty()) {
                    emptyMap()
                } else {
                    buildMap {
                        put("trace_kind", "native")
                        put(
                            "native_arch",
                            when (root.find { it.number == 1 }?.integer ?: 0L) {
                                0L -> "arm"
                                1L -> "arm64"
                                2L -> "x86"
                                3L -> "x64"
                                4L -> "riscv64"
                                else -> "unknown"
                            }
                        )
                        put("native_frames", frames)
                        // Field 10 is a signal message. The number is clamped to 0..64, and the
                        // code is converted to Int before it is clamped to -128..128.
                        root.find { it.number == 10 }?.message?.let { signal ->
                            val fields = Wire(signal).fields()
                            put("signal", (fields.find { it.number == 1 }?.integer ?: 0L).coerceIn(0L, 64L))
                            put("signal_code", (fields.find { it.number == 3 }?.integer ?: 0L).toInt().coerceIn(-128, 128))
                        }
                        // Field 22 is reported only if it equals one of the three listed values.
                        root.find { it.number == 22 }?.integer?.takeIf {
                            it == 4_096L || it == 16_384L || it == 65_536L
                        }?.let { put("page_size", it) }
                    }
                }
            }
        }
    } catch (_: Exception) {
        // Wire's require and error calls throw on malformed input, and this catch turns them into
        // an empty map.
        emptyMap()
    }

    // Returns null when the trace exceeds the size limit or reading stalls or takes too long.
    private fun readBounded(input: InputStream): ByteArray? {
        // At most MAX_TRACE_BYTES + 1 bytes are requested in total. Reaching that size ends the
        // loop and returns null, while a trace of exactly 1,048,576 bytes followed by EOF is
        // returned.
        val output = ByteArrayOutputStream(DEFAULT_BUFFER_SIZE)
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val started = System.nanoTime()
        while (output.size() <= MAX_TRACE_BYTES) {
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_TRACE_BYTES + 1 - output.size()))
            if (read < 0) return output.toByteArray()
            // The 200 ms budget is checked only after each read returns, and a zero-byte read
            // counts as a stall.
            if (read == 0 || System.nanoTime() - started > 200_000_000L) return null
            output.write(buffer, 0, read)
        }
        return null
    }

    /**
     * A varint field sets integer, a length-delimited field sets message, and fixed32 or fixed64
     * fields keep only their number.
     */
    data class Field(val number: Int, val integer: Long? = null, val message: Slice? = null)

    /**
     * A view into a shared array, with start inclusive and end exclusive. Nested messages reuse
     * the same array.
     */
    data class Slice(val data: ByteArray, val start: Int, val end: Int) {
        fun utf8(max: Int): String? =
            (end - start).takeIf { it <= max }?.let { String(data, start, it, Charsets.UTF_8) }
    }

    // Minimal protobuf wire-format reader over a byte range.
    class Wire(private val slice: Slice) {
        /**
         * fields() consumes the slice by advancing this offset, so a second call on the same Wire
         * returns an empty list.
         */
        private var offset: Int = slice.start

        constructor(bytes: ByteArray) : this(Slice(bytes, 0, bytes.size))

        fun fields(): List<Field> {
            val result = mutableListOf<Field>()
            while (offset < slice.end) {
                // At most 20,000 fields are decoded per message.
                require(result.size < 20_000)
                val key = varint()
                // The low 3 bits are the wire type and the rest the field number. For example, key
                // 48 is field 6 with type 0.
                val rawNumber = key ushr 3
                require(rawNumber <= 0x1fff_ffff)
                val number = rawNumber.toInt()
                require(number in 1..0x1fff_ffff)
                when (key and 7L) {
                    0L -> result += Field(number, integer = varint())
                    1L -> { advance(8); result += Field(number) }
                    2L -> {
                        val length = varint()
                        // The declared length must fit within the bytes left in the slice.
                        require(length in 0..(slice.end - offset).toLong())
                        result += Field(number, message = Slice(slice.data, offset, offset + length.toInt()))
                        advance(length.toInt())
                    }
                    5L -> { advance(4); result += Field(number) }
                    else -> error("unsupported_wire")
                }
            }
            return result
        }

        /**
         * Every skip stays inside the slice, so offset never passes end.
         */
        private fun advance(length: Int) {
            require(length in 0..(slice.end - offset))
            offset += length
        }

        /**
         * Reads base-128 groups, lowest first, over at most 10 bytes. The tenth byte may only be 0
         * or 1 so the value fits in 64 bits. For example, bytes 0xAC 0x02 give 44 + 2×128 = 300.
         */
        private fun varint(): Long {
            var value = 0L
            repeat(10) { index ->
                require(offset < slice.end)
                val byte = slice.data[offset++].toInt() and 255
                require(index != 9 || byte <= 1)
                value = value or ((byte and 127).toLong() shl (7 * index))
                if (byte and 128 == 0) return value
            }
            error("invalid_varint")
        }
    }
}
