/*
 * Drives the download worker end to end under Robolectric. Each test registers a job through the
 * durable_downloads channel the way Dart does, runs the coordinator's pending WorkManager jobs,
 * and then reads the outcome from several places: ledger snapshots, files under dir, the loopback
 * server's request log and MediaStore. The application's files directory and the WorkManager queue
 * are shared state, so every check follows a runPendingJobs call on the coordinator's unique work
 * name. The notification test instead sends the notification's PendingIntents and runs the
 * separate command queue, then checks both the ledger and the posted notification.
 */
package com.galrafen.kingcinema.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.ServiceInfo
import android.os.Looper
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The durable download worker and the notification commands, run through WorkManager. */
@RunWith(RobolectricTestRunner::class)
class KcDownloadWorkersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Unique work name that the register call schedules under; both runPendingJobs and
     * getWorkInfosForUniqueWork look the coordinator up by it.
     */
    private val coordinator = "kc_durable_direct_downloads_v1"
    /**
     * Every file these tests read or write lies under this directory: part files, targets,
     * journals and markers.
     */
    private val dir = File(app.filesDir, "dl")
    private lateinit var dart: io.flutter.plugin.common.BinaryMessenger

    @Before
    fun device() {
        // MediaStore's authority is "media", so publishing during the tests lands in this test
        // provider, which discoverPublished later reads.
        Robolectric.buildContentProvider(KcTestMediaProvider::class.java).create("media")
        dir.mkdirs()
        // Registers plenty of free blocks for both storage roots so the worker's space check
        // passes; the full-storage test overrides this for one subdirectory only.
        ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000)
        ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!, 100_000, 100_000, 100_000)
        // Started last, once the provider and storage stats are in place, and kept as the
        // messenger every dartCall goes through.
        dart = startApp()
    }

    /** Dart registers a download and hands it to the native side. */
    private fun handOver(id: String, url: String, extra: Map<String, Any> = emptyMap(), part: String = "$dir/$id.part") {
        // extra is added after the defaults, so a key given there replaces the default value for
        // that key.
        val item = mapOf("id" to id, "filePath" to "$dir/$id.mp4", "directUrl" to url, "title" to id, "contentType" to "movie") + extra
        val job = mapOf("id" to id, "generation" to "g1")
        // register has to come first, because transition moves the row that register created; the
        // test requires the transition to report true.
        dartCall(dart, "kingcinema/durable_downloads", "register", job + mapOf("partPath" to part, "item" to item))
        assertEquals(true, dartCall(dart, "kingcinema/durable_downloads", "transition", job + ("state" to "queued")))
    }

    /**
     * single fails the test when the ledger holds no row, or more than one, with that id.
     */
    private fun snapshot(id: String) = KcDurableDownloadLedger(app).snapshots().single { it["id"] == id }

    @Test
    fun plainFileIsResumedOverRangeCommittedAndPublished() {
        // With cutFirstBodyAt, the first response ends after 150_000 of the 300_000 bytes, so the
        // first run stops part way.
        val body = videoBytes(300_000)
        KcLoopbackServer(mapOf("/film.mp4" to body), cutFirstBodyAt = 150_000).use { server ->
            registerVideo(File(dir, "film.part"))
            registerVideo(File(dir, "film.mp4"))
            handOver("film", server.url("/film.mp4"))

            // First run: the cut body leaves a 150_000-byte part file and moves the job to retry
            // rather than failing it.
            runPendingJobs(coordinator)
            val interrupted = snapshot("film")
            assertEquals("retry", interrupted["state"])
            assertEquals(150_000L, File(dir, "film.part").length())
            // The worker went foreground (dataSync) with the download's notification and buttons.
            val foreground = shadowOf(app).nextStartedService
            assertEquals(listOf("ACTION_START_FOREGROUND", ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC),
                listOf(foreground.action, foreground.getIntExtra("KEY_FOREGROUND_SERVICE_TYPE", 0)))
            @Suppress("DEPRECATION")
            val shown = foreground.getParcelableExtra<Notification>("KEY_NOTIFICATION")!!
            // The notification title is the job's title, followed by the two action labels in the
            // order the notification holds them.
            assertEquals(listOf("film", "إيقاف", "إلغاء"), listOf(shown.extras.getString("android.title")) + shown.actions.map { it.title })

            // The second run resumes from 65_536 bytes behind the part's end, asking for
            // bytes=84464- (150_000 - 65_536), and finishes the download.
            runPendingJobs(coordinator)
            assertEquals(listOf("/film.mp4", "/film.mp4 bytes=${150_000 - 65_536}-"), server.requests)
            val done = snapshot("film")
            assertEquals(listOf("completed", 300_000L), listOf(done["state"], done["downloadedBytes"]))
            // The inspected frame size goes into the journal's item, not the ledger's.
            val journal = JSONObject(File(dir, "film.mp4.kccomplete.json").readText())
            assertEquals(listOf("committed", "720p"), listOf(journal.getString("phase"), journal.getJSONObject("item").getString("quality")))
            val marker = JSONObject(File(dir, "film.mp4.kcmedia.json").readText())
            assertEquals("published", marker.getString("state"))
            // After publishing, the target no longer exists in dir; the file is found through
            // MediaStore instead, with its full size.
            assertFalse(File(dir, "film.mp4").exists())
            val published = KcDownloadMediaStore.discoverPublished(app).single()
            assertEquals(listOf("film.mp4", 300_000L), listOf(published["displayName"], published["size"]))
        }
    }

    @Test
    fun resumeChecksRefuseChangedBytesOrValidatorAndFullStoragePauses() {
        val body = videoBytes(200_000)
        // changed differs from body only at byte 120_000, which lies inside the re-fetched overlap
        // 84_464..149_999, so only a comparison of that overlap can notice it.
        val changed = body.copyOf().also { it[120_000] = (it[120_000] + 1).toByte() }
        KcLoopbackServer(mapOf("/changed.mp4" to changed, "/tagged.mp4" to body, "/full.mp4" to body)).use { server ->
            listOf("changed", "tagged").forEach { File(dir, "$it.part").writeBytes(body.copyOf(150_000)) }
            handOver("changed", server.url("/changed.mp4"))
            val url = server.url("/tagged.mp4")
            // This job's bytes match the server's, yet it still ends in the refresh state, so here
            // the refusal comes from the stored entity tag rather than the bytes.
            handOver("tagged", url, mapOf("partialSourceUrl" to url, "entityTag" to "\"v0\""))
            val full = File(dir, "full").apply { mkdirs() }
            // This subdirectory reports 100 blocks with only 10 free, so the full job's storage
            // check fails.
            ShadowStatFs.registerStats(full, 100, 10, 10)
            handOver("full", server.url("/full.mp4"), part = "$full/full.part")

            runPendingJobs(coordinator)
            val overlap = 150_000 - 65_536
            // The full job's request carries no range because it had no part file, while the other
            // two both resume from 84_464.
            assertEquals(setOf("/changed.mp4 bytes=$overlap-", "/tagged.mp4 bytes=$overlap-", "/full.mp4"), server.requests.toSet())
            val outcomes = listOf("changed", "tagged", "full").map { snapshot(it).let { s -> s["state"] to s["error"] } }
            val refresh = "needs_flutter_refresh" to "provider URL or representation must be refreshed in app"
            // Both refused resumes end in the same state and message asking the app to refresh,
            // while the storage failure pauses with its own code.
            assertEquals(listOf(refresh, refresh, "paused" to "insufficient_storage"), outcomes)
            // A refused resume leaves the existing part untouched rather than truncating or
            // overwriting it.
            assertTrue(File(dir, "changed.part").readBytes().contentEquals(body.copyOf(150_000)))
            assertFalse(File(full, "full.part").exists() && File(full, "full.part").length() > 0)
        }
    }

    @Test
    fun hlsDownloadGoesAsFarAsItsParser() {
        // A single-segment media playlist closed by an end tag.
        val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXT-X-ENDLIST\n".toByteArray()
        KcLoopbackServer(mapOf("/show/index.m3u8" to playlist, "/show/seg0.ts" to videoBytes(20_000))).use { server ->
            handOver("show", server.url("/show/index.m3u8"), mapOf("isHls" to true))
            // A resume checkpoint with no completed segments, written under the target's name plus
            // .hls.resume.json.
            val checkpoint = JSONObject().put("version", 1).put("fingerprint", "1:4000:x").put("completedSegments", 0)
                .put("totalSegments", 1).put("fileBytes", 0).put("processedDuration", 0)
            File(dir, "show.mp4.hls.resume.json").writeText(checkpoint.toString())

            runPendingJobs(coordinator)
            // The playlist is fetched; with its hidden strings the parser takes every playlist for a
            // master one and fails on its variants, so the worker retries and writes nothing.
            assertEquals(listOf("/show/index.m3u8"), server.requests)
            assertTrue(KcHlsPlaylistParser.isMasterPlaylist(String(playlist)))
            assertTrue(runCatching { KcHlsPlaylistParser.parseVariants(String(playlist), server.url("/show/")) }.exceptionOrNull() is IndexOutOfBoundsException)
            // The parser failure is reported as an interrupted network retry, which keeps the job
            // for another run.
            assertEquals(listOf("retry", "network interrupted; safe partial retained"), snapshot("show").let { listOf(it["state"], it["error"]) })
            // No part file is created, because the run stops before any segment is requested.
            assertFalse(File(dir, "show.part").exists())
        }
    }

    @Test
    fun notificationActionsGoThroughTheCommandWorkerToLedgerAndNotification() {
        // This URL is never fetched: only the notification command queue runs in this test, not
        // the coordinator.
        handOver("ep", "https://h/ep.mp4")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        // Sends the action, idles the main looper so whatever the intent starts runs on the main
        // thread, then runs the command queue's pending jobs.
        fun tap(action: PendingIntent) {
            action.send()
            shadowOf(Looper.getMainLooper()).idle()
            runPendingJobs("kc_download_notification_commands_v1")
        }
        // Pairs the ledger state with the last command recorded for ep.
        fun state() = snapshot("ep").let { listOf(it["state"], it["command"]) }

        tap(KcDownloadNotificationActions.pauseIntent(app, "ep"))
        assertEquals(listOf("paused", "pause"), state())
        // After a pause, the notification read under this id swaps its first action to the resume
        // label.
        assertEquals("استكمال", notifications.getNotification(81221).actions[0].title)
        tap(KcDownloadNotificationActions.resumeIntent(app, "ep"))
        assertEquals(listOf("retry", "resume"), state())
        assertEquals("إيقاف", notifications.getNotification(81221).actions[0].title)
        // resume restarts the coordinator, queued after the one that register scheduled
        assertEquals(2, WorkManager.getInstance(app).getWorkInfosForUniqueWork(coordinator).get().size)
        tap(KcDownloadNotificationActions.cancelIntent(app, "ep"))
        assertEquals(listOf("cancelled", "cancel"), state())
        // Cancelling removes the download's notification entirely.
        assertEquals(null, notifications.getNotification(81221))
    }
}
