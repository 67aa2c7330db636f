/*
 * Drives the device helpers through the calls the app makes, under Robolectric. Exit records are
 * planted in the shadow ActivityManager and read back as exit summaries and startup-recovery
 * decisions. Installation evidence is collected against the test keystore and checked by verifying
 * its certificate extension and signature. Touch checks, the per-package fingerprint and the cast
 * map conversions are checked on inputs built in the tests. The tests share only the application
 * object; the keystore test installs its provider and removes it in finally.
 */
package com.galrafen.kingcinema.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLiveSeekableRange
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.norvozo.google_cast.extensions.toMap
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** The device helpers' public calls, made as the app makes them. */
@RunWith(RobolectricTestRunner::class)
class KcCastDevicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activityManager = app.getSystemService(ActivityManager::class.java)!!

    /**
     * Plants one exit of this package, agoMs before now. Importance, PSS and RSS are fixed at 100,
     * 2048 and 4096, which the first test expects back as importance, pss_kb and rss_kb.
     */
    private fun exit(reason: Int, agoMs: Long, trace: ByteArray? = null) {
        val builder = ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(reason)
            .setTimestamp(System.currentTimeMillis() - agoMs).setImportance(100).setPss(2048).setRss(4096)
        // Only records given a trace get a trace stream; the others leave the reader nothing to
        // parse.
        trace?.let { builder.setTraceInputStream(it.inputStream()) }
        shadowOf(activityManager).addApplicationExitInfo(builder.build())
    }

    @Test
    fun exitSummaryReadsAnAnrWithItsTrace() {
        val anr = """
            ----- pid 4242 at 2026-12-16 08:00:00 -----
            "main" prio=5 tid=1 Blocked
              at com.galrafen.kingcinema.app.MainActivity.onResume(MainActivity.kt:20)
              at org.example.Other.run(Other.java:3)
              at android.app.Activity.performResume(Activity.java:8000)
            "1.raster" prio=5 tid=20 Native
              native: #00 pc 00000000000a1b2c  /vendor/lib64/libGLESv2_adreno.so (glDraw+12)
            ----- end 4242 -----
        """.trimIndent().toByteArray()
        exit(ApplicationExitInfo.REASON_EXIT_SELF, 300_000)
        exit(ApplicationExitInfo.REASON_ANR, 60_000, anr)
        // The window starts two minutes ago: the earliest exit after it is the ANR.
        val summary = KcOwnProcessExitSummary.read(app, System.currentTimeMillis() - 120_000)
        assertEquals("anr", summary["reason"])
        // The expected ANR frames leave out the org.example frame and keep the app and android
        // frames. The native frame is cut to its library file name and pc, and the main thread's
        // "Blocked" becomes main_state "blocked".
        assertEquals(
            mapOf(
                "android_api" to 35, "importance" to 100, "status" to 0, "pss_kb" to 2048L, "rss_kb" to 4096L,
                "trace_kind" to "anr", "trace_state" to "available", "main_state" to "blocked",
                "anr_frames" to listOf("com.galrafen.kingcinema.app.MainActivity.onResume", "android.app.Activity.performResume"),
                "native_frames" to listOf("libGLESv2_adreno.so:00000000000a1b2c")
            ),
            summary["context"]
        )
        // An ANR on its own does not turn on startup recovery.
        assertFalse(KcOwnProcessExitSummary.shouldUseStartupRecovery(app))
    }

    /** A tombstone as the platform writes it (protobuf): crashing thread 7, SIGSEGV, top frame in the GPU driver. */
    private fun tombstone(): ByteArray {
        // Writes a protobuf base-128 varint: seven bits per byte, low bits first, with the high
        // bit set on every byte except the last. For example, 4096 is written as 0x80 0x20.
        fun varint(out: ByteArrayOutputStream, value: Long) {
            var v = value
            while (v >= 0x80) { out.write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
            out.write(v.toInt())
        }
        // A varint field: the tag is field shl 3 with wire type 0, followed by the value. For
        // example, int(6, 7) gives 0x30 0x07.
        fun int(field: Int, value: Long) = ByteArrayOutputStream().also { varint(it, (field shl 3).toLong()); varint(it, value) }.toByteArray()
        // A length-delimited field (wire type 2): the tag, the body length, then the concatenated
        // parts. Messages nest by passing msg results in as parts.
        fun msg(field: Int, vararg parts: ByteArray) = ByteArrayOutputStream().also { out ->
            val body = parts.fold(ByteArray(0)) { a, b -> a + b }
            varint(out, ((field shl 3) or 2).toLong()); varint(out, body.size.toLong()); out.write(body)
        }.toByteArray()
        val frame = msg(4, int(1, 4096), msg(6, "/vendor/lib64/egl/libGLESv2_adreno.so".toByteArray()))
        return int(1, 1) + int(6, 7) + msg(10, int(1, 11), int(3, 1)) + msg(16, int(1, 7), msg(2, frame))
    }

    @Test
    fun startupRecoveryFollowsAGraphicsCrash() {
        // A Java crash one minute ago is not enough to turn on recovery.
        exit(ApplicationExitInfo.REASON_CRASH, 60_000)
        assertFalse(KcOwnProcessExitSummary.shouldUseStartupRecovery(app))
        // A native crash carrying this tombstone turns recovery on even when it happened an hour
        // ago.
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 3_600_000, tombstone())
        assertTrue(KcOwnProcessExitSummary.shouldUseStartupRecovery(app))
        val parsed = KcOwnProcessExitDiagnostics.tombstone(tombstone())
        // The frame's path is cut to its file name, and its pc 4096 is printed in hex as 1000.
        assertEquals(listOf("libGLESv2_adreno.so:1000"), parsed["native_frames"])
        assertEquals("arm64" to 11L, parsed["native_arch"] to parsed["signal"])
    }

    @Test
    fun installationEvidenceAttestsTheChallenge() {
        val keystore = KcCastDeviceKeystore().install()
        try {
            val payload = "KC-INSTALL-EVIDENCE-V1\nnonce=42"
            val answers = mutableListOf<String>()
            // collectAsync hands its JSON answer to the callback as a string.
            KcInstallationEvidence.collectAsync(payload) { answers += it }
            // The answer comes through the main looper, never on the caller's thread.
            assertTrue(answers.isEmpty())
            idleUntil(5_000) { answers.size == 1 }
            val evidence = JSONObject(answers[0])
            assertEquals("provided", evidence.getString("status"))
            val chain = evidence.getJSONArray("certificates")
            val leaf = CertificateFactory.getInstance("X.509")
                .generateCertificate(Base64.decode(chain.getString(0), Base64.NO_WRAP).inputStream()) as X509Certificate
            // The leaf's extension must hold the SHA-256 digest of the payload, not the payload
            // itself. containsAll runs over the raw extension bytes, where that digest sits inside
            // the DER wrapping.
            assertTrue(leaf.getExtensionValue(KcCastDeviceKeystore.ATTESTATION_OID).toList()
                .containsAll(MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).toList()))
            // proof must be an ECDSA signature over the payload, made with the attested leaf key.
            assertTrue(Signature.getInstance("SHA256withECDSA").run {
                initVerify(leaf.publicKey)
                update(payload.toByteArray())
                verify(Base64.decode(evidence.getString("proof"), Base64.NO_WRAP))
            })
            // The single-use key is gone after the run; a payload that is no challenge is refused.
            assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("kingcinema.installation.evidence.v1"))
            KcInstallationEvidence.collectAsync("not a challenge") { answers += it }
            idleUntil(5_000) { answers.size == 2 }
            assertEquals("""{"version":1,"status":"unavailable"}""", answers[1])
        } finally {
            // Removing the provider keeps later tests from resolving "AndroidKeyStore" to it.
            keystore.uninstall()
        }
    }

    @Test
    fun touchChecksSpotNonFiniteInputAndCancelSafely() {
        val now = SystemClock.uptimeMillis()
        val good = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10f, 20f, 0)
        assertTrue(good.hasFiniteInput())
        // addBatch adds a historical sample. A NaN there makes the check fail, so batched samples
        // are checked as well as the current position.
        good.addBatch(now + 5, Float.NaN, 21f, 1f, 1f, 0)
        assertFalse(good.hasFiniteInput())
        val bad = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, Float.POSITIVE_INFINITY, 20f, 0)
        assertFalse(bad.hasFiniteInput())
        // For an event with a non-finite position, the cancel keeps the pointer id and moves the
        // pointer to 0,0.
        val cancel = bad.withSafeCancelCoordinates()
        assertEquals(MotionEvent.ACTION_CANCEL, cancel.actionMasked)
        assertEquals(bad.getPointerId(0), cancel.getPointerId(0))
        assertEquals(0f to 0f, cancel.x to cancel.y)
        assertTrue(cancel.hasFiniteInput())
    }

    @Test
    fun deviceScopeFingerprintIsPerPackageAndRefusesSharedIds() {
        val id = "A1B2C3D4E5F60718"
        val mine = KcDeviceScopeIdentity.fingerprint("com.galrafen.kingcinema.app", id)
        // 64 lowercase hex characters, the length of a SHA-256 digest written in hex.
        assertTrue(Regex("[0-9a-f]{64}").matches(mine))
        // Surrounding spaces and letter case in the id do not change the result.
        assertEquals(mine, KcDeviceScopeIdentity.fingerprint("com.galrafen.kingcinema.app", " a1b2c3d4e5f60718 "))
        assertNotEquals(mine, KcDeviceScopeIdentity.fingerprint("com.example.other", id))
        // Each refused id yields an empty string instead of a fingerprint: missing, empty, all
        // zeros, a listed fixed id, non-hex characters, and a value that is too short.
        for (refused in listOf(null, "", "0000000000000000", "9774D56D682E549C", "xyz12345", "abc")) {
            assertEquals("", KcDeviceScopeIdentity.fingerprint("com.galrafen.kingcinema.app", refused))
        }
        // A blank package name is refused the same way.
        assertEquals("", KcDeviceScopeIdentity.fingerprint(" ", id))
    }

    @Test
    fun castStatusAndMetadataBecomePlainMaps() {
        val status = MediaStatus(
            longArrayOf(2L), 7, 0, 8, 3, 1, 2, 0, 1.0, false, 0.5,
            MediaInfo("https://media.kingcinema.test/live.m3u8", "application/x-mpegURL"), false,
            MediaLiveSeekableRange(1_000L, 61_000L, true, false)
        ).toMap()
        assertEquals(7, status["currentItemId"])
        assertEquals(0.5, status["streamVolume"])
        // mediaInfo comes out as a string that contains the media URL, not as a nested map.
        assertTrue((status["mediaInfo"] as String).contains("live.m3u8"))
        // The live seekable range becomes a nested map of its four values.
        assertEquals(mapOf("start" to 1_000L, "end" to 61_000L, "isMovingWindow" to true, "isLiveDone" to false), status["liveSeekableRange"])
        val bare = MediaStatus(null, 0, 0, 0, 0, 0, 1, 1, 0.0, true, 0.0, null, false, null).toMap()
        // Without media info or a range, both keys are still present with null values, so the map
        // always has the same set of keys.
        assertTrue(bare.containsKey("liveSeekableRange") && bare["liveSeekableRange"] == null && bare["mediaInfo"] == null)

        val metadata = MediaMetadata().apply {
            putString(MediaMetadata.KEY_TITLE, "Film")
            putInt(MediaMetadata.KEY_EPISODE_NUMBER, 4)
            putString("custom", "kept as untyped")
        }
        // Typed keys keep their values; a key the metadata class does not know maps to null, even
        // though a string was put under it.
        assertEquals(mapOf(MediaMetadata.KEY_TITLE to "Film", MediaMetadata.KEY_EPISODE_NUMBER to 4, "custom" to null), metadata.toMap())
    }
}
