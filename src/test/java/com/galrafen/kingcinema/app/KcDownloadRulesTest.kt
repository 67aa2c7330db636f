/*
 * Checks the download rules directly against the ledger, the notification command parser, the
 * WorkManager initialisation handler, the channel bridge and the media publisher, without the UI.
 * The ledger test holds three live leases at once and tracks which jobs hold slots, so its steps
 * depend on one another. A native claim's token guards every later progress or finish call for
 * that job. The error tests cover full-disk classification, a corrupt stored ledger reached
 * through the channel, and publishing that refuses sources it cannot verify.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.database.sqlite.SQLiteFullException
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

/** The rules the download jobs rest on: ledger states, command policy, resume checks, error paths. */
@RunWith(RobolectricTestRunner::class)
class KcDownloadRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The ledger keeps its state in the Application's storage, so a fresh instance per test starts
     * from what earlier steps wrote.
     */
    private val ledger = KcDurableDownloadLedger(app)

    private fun register(id: String, generation: String = "g1", item: Map<String, Any> = emptyMap()) =
        ledger.register(generation, "/d/$id.part", mapOf("id" to id, "filePath" to "/d/$id.mp4") + item)

    private fun job(id: String, generation: String = "g1") = mapOf("id" to id, "generation" to generation)

    private fun state(id: String) = ledger.snapshots().single { it["id"] == id }["state"]

    @Test
    fun ledgerLeasesCapacityAndStateChanges() {
        // An empty part path is refused outright, with no job created.
        assertEquals("invalid_arguments", ledger.register("g1", "", mapOf("id" to "a"))["error"])
        // Three live leases fill the slots; the fourth job waits for a native claim.
        listOf("a", "b", "c").forEach { assertEquals(true, register(it)["accepted"]) }
        // With a, b and c holding the three slots, d is queued for a native claim instead of
        // accepted.
        assertEquals(listOf(false, true, "queued"), register("d").let { listOf(it["accepted"], it["queued"], it["state"]) })
        assertEquals(true, register("a", "g2")["durableOwned"])
        // A live lease under g1 makes the g2 registration durably owned, and the g2 heartbeat is
        // refused.
        assertFalse(ledger.heartbeat(job("a", "g2")))
        // A transition releases the lease; completion only comes through the terminal token.
        assertFalse(ledger.transition(job("a") + ("state" to "completed")))
        // Neither completed nor running can be set through transition; only paused and the other
        // non-final states go through.
        assertFalse(ledger.transition(job("a") + ("state" to "running")))
        assertTrue(ledger.transition(job("a") + ("state" to "paused")))
        // allowMissing lets a transition record a job that was never registered.
        assertTrue(ledger.transition(mapOf("id" to "new", "generation" to "g1", "state" to "paused", "allowMissing" to true)))
        val token = ledger.beginFlutterTerminal(job("b"))["terminalToken"].toString()
        assertFalse(ledger.transition(job("b") + ("state" to "paused")))
        assertFalse(ledger.finishFlutterTerminal(job("b") + ("terminalToken" to "")))
        assertTrue(ledger.finishFlutterTerminal(job("b") + mapOf("terminalToken" to token, "downloadedBytes" to 9)))
        // After finishFlutterTerminal the job is final, and further transitions are refused.
        assertFalse(ledger.transition(job("b") + ("state" to "paused")))
        assertEquals(true, register("b")["terminal"])
        // A new generation of a finished id is accepted as a fresh job.
        assertEquals(true, register("b", "g2")["accepted"])

        // Native claims: oldest first, only as many as the slots the live leases (b, c) leave.
        assertTrue(ledger.transition(job("a") + ("state" to "retry")))
        // Asking for 5 claims gets 1: three slots minus b and c's live leases leaves one, and a is
        // older than the queued d.
        val claimed = ledger.claimNextNative(5)
        assertEquals(listOf("a"), claimed.map { it.getString("id") })
        val a = claimed[0]
        val token2 = a.getString("claimToken")
        assertTrue(ledger.nativeClaimActive("a", "g1", token2))
        assertTrue(ledger.updateNativeProgress("a", "g1", token2, 500, 1000, "", "", ""))
        // Lower downloaded bytes and a zero total do not overwrite the 500 of 1000 recorded
        // before, as the snapshot shows.
        assertTrue(ledger.updateNativeProgress("a", "g1", token2, 100, 0, "", "", ""))
        assertFalse(ledger.finishNative("a", "g1", "stolen", "retry", 0, 0))
        // Committing under generation g2 fails because the claim belongs to g1.
        assertFalse(ledger.commitNativeTerminal("a", "g2", token2, 1, 1) { 1L })
        assertTrue(ledger.finishNative("a", "g1", token2, "retry", 0, 0, "later"))
        val snapshot = ledger.snapshots().single { it["id"] == "a" }
        assertEquals(listOf("retry", 500L, 1000L, "later"), listOf(snapshot["state"], snapshot["downloadedBytes"], snapshot["totalBytes"], snapshot["error"]))
        assertFalse(ledger.nativeClaimActive("a", "g1", token2))
        // a waits in retry and d is still queued, so pending work remains.
        assertTrue(ledger.hasPendingWork())
    }

    @Test
    fun notificationCommandPolicy() {
        // The id and action are trimmed and the action lowercased before the command is compared.
        assertEquals(KcDownloadNotificationCommand("ep", "pause"), KcDownloadNotificationCommand.create(" ep ", " Pause "))
        assertNull(KcDownloadNotificationCommand.create("ep", "stop"))
        // An id longer than 1024 characters, or one with a NUL character, yields no command.
        assertNull(KcDownloadNotificationCommand.create("x".repeat(1025), "pause"))
        assertNull(KcDownloadNotificationCommand.create("e\u0000p", "pause"))
        assertFalse(KcDownloadNotificationCommandPolicy.hasLiveFlutterOwner("flutter_running", "flutter", 10, 10))
        // The result turns on the state and the two numbers: equal numbers give false, 11 against
        // 10 gives true.
        assertTrue(KcDownloadNotificationCommandPolicy.hasLiveFlutterOwner("flutter_terminal", "flutter", 11, 10))

        // A job in a live Flutter lease only gets the command recorded, for Flutter to act on.
        register("live")
        // The state stays flutter_running; only the command field changes.
        assertEquals(listOf("flutter_running", "pause"), ledger.applyNotificationCommand("live", "pause")!!.let { listOf(it["state"], it["command"]) })
        // A blank id targets the oldest active job; finished jobs take no command.
        register("queued-one")
        ledger.transition(job("queued-one") + ("state" to "queued"))
        // A blank id picks "live" because it was registered before "queued-one".
        assertEquals("live", ledger.applyNotificationCommand("", "cancel")!!["id"])
        ledger.transition(job("queued-one") + ("state" to "cancelled"))
        assertNull(ledger.applyNotificationCommand("queued-one", "resume"))
        // An unknown command returns null, just as a command to a cancelled job does.
        assertNull(ledger.applyNotificationCommand("live", "skip"))
    }

    @Test
    fun errorPaths() {
        // KcApplication's WorkManager handler swallows a full disk and rethrows anything else.
        val handler = (app as KcApplication).workManagerConfiguration.initializationExceptionHandler!!
        handler.accept(SQLiteFullException("database or disk is full"))
        // An ENOSPC failure nested two causes deep is still treated as a full disk and swallowed.
        handler.accept(IllegalStateException(RuntimeException(IOException("write failed: ENOSPC"))))
        assertTrue(runCatching { handler.accept(IllegalStateException("database locked")) }.isFailure)
        // The storage helper's own failure message is itself classed as full.
        assertTrue(KcDownloadStorage.isFull(IOException(KcDownloadStorage.failure)))

        // The bridge turns a handler failure into a Flutter error: a corrupt stored ledger read strictly.
        app.getSharedPreferences("kc_durable_downloads_v1", Context.MODE_PRIVATE).edit().putString("ledger", "{").commit()
        val engine = DartExecutor()
        KcDurableDownloadBridge(app, engine)
        // The strict read in transition throws inside the bridge, and the caller sees the bridge's
        // error code.
        val corrupt = dartCall(engine.dart, "kingcinema/durable_downloads", "transition",
            mapOf("id" to "x", "generation" to "g1", "state" to "paused", "allowMissing" to true))
        assertEquals("error:durable_download_bridge", corrupt)
        // Snapshots read the same corrupt store without failing and return an empty list.
        assertEquals(emptyList<Any>(), dartCall(engine.dart, "kingcinema/durable_downloads", "snapshots"))

        // Publishing refuses what it cannot verify, and keeps the private file.
        val tiny = File(app.filesDir, "tiny.mp4").apply { writeBytes(ByteArray(100)) }
        // A 100-byte file is refused as an invalid source before any media inspection.
        assertEquals("invalid_source", KcDownloadMediaStore.publish(app, tiny.path)["reason"])
        val unknown = File(app.filesDir, "unknown.mp4").apply { writeBytes(videoBytes(20_000)) }
        val refused = KcDownloadMediaStore.publish(app, unknown.path, contentType = "movie")
        // With no registered tracks, the file is judged not acceptable, so nothing is published.
        assertEquals(listOf(false, false), listOf(refused["published"], refused["acceptable"]))
        assertTrue(unknown.exists())
        assertEquals("gallery_remux_not_required", KcDownloadMp4Remuxer.remuxForGallery(app, unknown, true).reason)
        // An MP4 source needs no remux, and a .ts path that does not exist is an invalid source.
        assertEquals("gallery_remux_invalid_source", KcDownloadMp4Remuxer.remuxForGallery(app, File(app.filesDir, "none.ts"), true).reason)
    }
}
