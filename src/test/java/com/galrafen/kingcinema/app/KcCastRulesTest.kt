/*
 * Checks the plain rules under the cast and device code without an Android runtime. It covers the
 * playback confirmation policy, the framing of one DLNA HTTP response read from a byte stream, and
 * the diagnostics a protocol failure carries. It also covers which process exit gets reported,
 * when crash patterns count as recent, why exit diagnostics read no trace, and which installed APK
 * path is accepted. Each rule takes its inputs as plain values or lambdas, so exit records and
 * trace streams are built inline.
 */
package com.galrafen.kingcinema.app

import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_CRASH
import android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
import android.app.ApplicationExitInfo.REASON_EXIT_SELF
import com.galrafen.kingcinema.app.KcDlnaPlaybackDecision.CONFIRMED
import com.galrafen.kingcinema.app.KcDlnaPlaybackDecision.REJECTED
import com.galrafen.kingcinema.app.KcDlnaPlaybackDecision.WAIT
import com.galrafen.kingcinema.app.KcOwnProcessExitSummary.ExitRecord
import java.io.EOFException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the cast and device jobs rest on. */
class KcCastRulesTest {
    /**
     * ISO-8859-1 in both directions maps each byte to one char, so the returned text matches
     * exactly the bytes the framer kept. beforeRead is passed through to the framer unchanged.
     */
    private fun framed(text: String, max: Int = 4096, beforeRead: () -> Unit = {}) =
        String(KcDlnaHttpFraming.read(text.byteInputStream(Charsets.ISO_8859_1), max, beforeRead), Charsets.ISO_8859_1)

    /**
     * The !! makes the test fail if the input is framed without an exception.
     */
    private fun framingError(text: String, max: Int = 4096) =
        runCatching { framed(text, max) }.exceptionOrNull()!!.message

    @Test
    fun playbackPolicyConfirmsRejectsOrWaits() {
        // Only PLAYING with status OK is confirmed; any other status rejects, even while playing.
        assertEquals(CONFIRMED, KcDlnaPlaybackPolicy.evaluate("PLAYING", "OK"))
        assertEquals(REJECTED, KcDlnaPlaybackPolicy.evaluate("PLAYING", "error_occurred"))
        assertEquals(WAIT, KcDlnaPlaybackPolicy.evaluate("STOPPED", "OK"))
        // After buffering, NO_MEDIA_PRESENT is a rejection, while TRANSITIONING still waits.
        assertEquals(REJECTED, KcDlnaPlaybackPolicy.evaluate("NO_MEDIA_PRESENT", "OK", wasBuffering = true))
        assertEquals(WAIT, KcDlnaPlaybackPolicy.evaluate("TRANSITIONING", "OK", wasBuffering = true))
        // TRANSITIONING moves the deadline from 5,000 to 31,000, while STOPPED leaves it at 5,000.
        assertEquals(31_000L, KcDlnaPlaybackPolicy.confirmationDeadline(5_000L, 1_000L, "TRANSITIONING"))
        assertEquals(5_000L, KcDlnaPlaybackPolicy.confirmationDeadline(5_000L, 1_000L, "STOPPED"))
    }

    @Test
    fun httpFramingReadsOneResponse() {
        // Interim responses are dropped; the body ends at its length, leaving what follows unread.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok",
            framed("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\noknext"))
        // The chunk extension ";x=y" and the trailer are kept in the returned bytes, and "after"
        // is left unread.
        val chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2;x=y\r\nab\r\n1\r\nc\r\n0\r\nX-Trailer: 1\r\n\r\n"
        assertEquals(chunked, framed(chunked + "after"))
        // An HTTP/1.0 response with no length runs to the end of the stream.
        assertEquals("HTTP/1.0 200 OK\r\n\r\nto the end", framed("HTTP/1.0 200 OK\r\n\r\nto the end"))
        // A 204 has no body, so its Content-Length is ignored and "ignored" stays unread.
        assertEquals("HTTP/1.1 204 No Content\r\nContent-Length: 9\r\n\r\n", framed("HTTP/1.1 204 No Content\r\nContent-Length: 9\r\n\r\nignored"))
        // This 19-byte response has no length, so it is read to end of stream. The hook runs once
        // per byte plus once for the read that finds the end, 20 times in all.
        var reads = 0
        framed("HTTP/1.1 200 OK\r\n\r\n") { reads++ }
        assertEquals(20, reads)
    }

    @Test
    fun httpFramingRefusesMalformedResponses() {
        // Two Content-Length headers with different values are refused.
        assertEquals("dlna_conflicting_content_length", framingError("HTTP/1.1 200 OK\r\nContent-Length: 1\r\nContent-Length: 2\r\n\r\nab"))
        // Any coding list other than plain chunked is refused, even a list that ends in chunked.
        assertEquals("dlna_unsupported_transfer_encoding", framingError("HTTP/1.1 200 OK\r\nTransfer-Encoding: gzip, chunked\r\n\r\n"))
        // A chunk of size 1 must be followed by CRLF; here "ab" puts "b" where the CRLF belongs.
        assertEquals("dlna_bad_http_chunk_ending", framingError("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1\r\nab\r\n0\r\n\r\n"))
        // The body is empty, yet the size error wins over a short-body error, so a declared length
        // of 100 is checked against max = 60 before any body is read.
        assertEquals("dlna_http_body_too_large", framingError("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n", max = 60))
        assertEquals("dlna_short_http_body", framingError("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nab"))
        // The header block ends before its blank line.
        assertEquals("dlna_short_http_headers", framingError("HTTP/1.1 200 OK\r\n"))
        assertEquals("dlna_bad_http_status", framingError("garbage\r\n\r\n"))
        // Four 102 responses in a row exceed the number of interim responses allowed.
        assertEquals("dlna_too_many_interim_responses", framingError("HTTP/1.1 102 Processing\r\n\r\n".repeat(4)))
        // An exception thrown by the beforeRead hook reaches the caller as is, not wrapped.
        assertTrue(runCatching { framed("HTTP/1.1 200 OK\r\n\r\n") { throw KcDlnaProtocolFailure("control_timeout") } }
            .exceptionOrNull() is KcDlnaProtocolFailure)
    }

    @Test
    fun protocolFailureCarriesItsDiagnostics() {
        val failure: IOException = KcDlnaProtocolFailure("Play", 500, 701, "STOPPED")
        // The message is "dlna_" followed by the stage.
        assertEquals("dlna_Play", failure.message)
        assertEquals(mapOf("stage" to "Play", "http_status" to 500, "upnp_code" to 701, "transport_state" to "STOPPED"),
            (failure as KcDlnaProtocolFailure).diagnostics())
        // The one-argument form fills in zero codes and an empty transport state.
        assertEquals(mapOf("stage" to "control_timeout", "http_status" to 0, "upnp_code" to 0, "transport_state" to ""),
            KcDlnaProtocolFailure("control_timeout").diagnostics())
    }

    @Test
    fun exitSummarySelectsTheExitToReport() {
        val pkg = "com.galrafen.kingcinema.app"
        val now = 10_000_000L
        val context = mapOf("trace_kind" to "anr")
        val records = listOf(
            ExitRecord(pkg, REASON_EXIT_SELF, 9_900_000L),
            ExitRecord(pkg, REASON_ANR, 9_500_000L) { context },
            ExitRecord(pkg, REASON_CRASH_NATIVE, 9_500_000L) { mapOf("trace_kind" to "native") },
            ExitRecord("$pkg:remote", REASON_CRASH, 9_950_000L),
            ExitRecord(pkg, REASON_CRASH, 0L),
        )
        fun select(after: Long?, update: Long = 0L, load: (Int) -> List<ExitRecord> = { records }) =
            KcOwnProcessExitSummary.select(30, pkg, update, after, now, load)
        // Newest exit of this process without a window; other processes and zero timestamps are ignored.
        assertEquals(mapOf("supported" to true, "timestamp_ms" to 9_900_000L, "reason" to "exit_self", "before_current_update" to true),
            select(null, update = 9_950_000L))
        // With a window: the earliest exit after it, a native crash winning a tie, with its context.
        assertEquals(mapOf("trace_kind" to "native"), select(9_000_000L)["context"])
        assertEquals("native_crash", select(9_000_000L)["reason"])
        // No exit falls after 9,999,000, so only "supported" is returned.
        assertEquals(mapOf("supported" to true), select(9_999_000L))
        // A loader that throws turns the whole answer into unsupported.
        assertEquals(mapOf("supported" to false), select(null) { throw IllegalStateException("binder") })
        // API level 29 is reported as unsupported.
        assertEquals(mapOf("supported" to false), KcOwnProcessExitSummary.select(29, pkg, 0L) { records })
        // A throwing collector leaves the summary without context.
        assertFalse(select(9_000_000L) { listOf(ExitRecord(pkg, REASON_ANR, 9_600_000L) { throw EOFException() }) }.containsKey("context"))

        // Two crashes 60 and 120 seconds ago count as a loop.
        assertTrue(KcOwnProcessExitSummary.hasRecentCrashLoop(pkg, now, listOf(ExitRecord(pkg, REASON_CRASH, now - 60_000), ExitRecord(pkg, REASON_CRASH_NATIVE, now - 120_000))))
        // Two records at the same timestamp count as one crash, not a loop.
        assertFalse(KcOwnProcessExitSummary.hasRecentCrashLoop(pkg, now, listOf(ExitRecord(pkg, REASON_CRASH, now - 60_000), ExitRecord(pkg, REASON_CRASH, now - 60_000))))
        // A crash 400 seconds ago is outside the window, so only one crash is left.
        assertFalse(KcOwnProcessExitSummary.hasRecentCrashLoop(pkg, now, listOf(ExitRecord(pkg, REASON_CRASH, now - 60_000), ExitRecord(pkg, REASON_CRASH, now - 400_000))))
        val gpu = mapOf("signal" to 11L, "native_frames" to listOf("libGLESv2_adreno.so:1000"))
        // Signal 11 with a frame in the GPU driver library counts as a graphics crash; the same
        // frames with signal 6 do not.
        assertTrue(KcOwnProcessExitSummary.hasRecentGraphicsCrash(pkg, now, listOf(ExitRecord(pkg, REASON_CRASH_NATIVE, now - 1_000) { gpu })))
        assertFalse(KcOwnProcessExitSummary.hasRecentGraphicsCrash(pkg, now, listOf(ExitRecord(pkg, REASON_CRASH_NATIVE, now - 1_000) { gpu + ("signal" to 6L) })))
    }

    @Test
    fun exitDiagnosticsSayWhyNoTraceWasRead() {
        fun state(api: Int, reason: String, trace: () -> java.io.InputStream?) =
            KcOwnProcessExitDiagnostics.collect(api, reason, 0, 0, 0L, 0L, trace)["trace_state"]
        assertEquals("missing", state(35, "anr") { null })
        // On API 30 a native crash is reported as unsupported_android without opening the stream,
        // which would have thrown.
        assertEquals("unsupported_android", state(30, "native_crash") { error("not opened") })
        // A stream that fails to open is reported as read_failed, not missing.
        assertEquals("read_failed", state(35, "anr") { throw IOException("gone") })
        assertEquals("unrecognized", state(35, "native_crash") { "not a tombstone".byteInputStream() })
        // For a low-memory exit no trace_state is set and the stream is never opened.
        assertNull(state(35, "low_memory") { error("not opened") })
    }

    @Test
    fun installedApkPathNeedsOneInstalledMatch() {
        val pkg = "com.galrafen.kingcinema.app"
        val apk = "/data/app/~~Ab1==/$pkg-Xy1==/base.apk"
        val maps = "7f000-7f100 r--p 00000000 fd:01 42   $apk\n7f100-7f200 r-xp 00000000 fd:01 43   /system/lib64/libc.so"
        // The path found both in the maps text and in the list wins over a different reported
        // path.
        assertEquals(apk, KcInstalledApkPath.resolve(pkg, maps, listOf(apk), "/data/app/other/base.apk"))
        // A listed path that is not mapped in memory, with nothing reported, gives null.
        assertNull(KcInstalledApkPath.resolve(pkg, maps, listOf("/mnt/expand/1234-abcd/app/$pkg-2/base.apk"), ""))
        // With no maps and no list, a reported path in the package's own directory is accepted.
        assertEquals("/mnt/expand/1234-abcd/app/$pkg/base.apk",
            KcInstalledApkPath.resolve(pkg, "", emptyList(), "/mnt/expand/1234-abcd/app/$pkg/base.apk"))
        // Refused: a parent-directory step, a path outside app storage, a trailing NUL, and a
        // directory whose name only starts with the package name.
        for (reported in listOf("/data/app/../$pkg/base.apk", "/sdcard/$pkg/base.apk", "/data/app/$pkg/base.apk\u0000", "/data/app/$pkg.evil/base.apk")) {
            assertNull(reported, KcInstalledApkPath.resolve(pkg, "", emptyList(), reported))
        }
        // A package name without a dot is refused.
        assertNull(KcInstalledApkPath.resolve("nodots", "", emptyList(), "/data/app/nodots/base.apk"))
    }
}
