/*
 * Drives the app's two platform channels from the Dart side of a real MainActivity engine,
 * checking replies, scheduled work, started services and launched intents. The durable-downloads
 * test takes one job through the ledger's register, heartbeat, terminal-token and command steps,
 * then through the foreground progress service. The media-store test publishes a private file into
 * the media provider and into a user-picked folder, then opens, shares and removes it. The order
 * of calls matters in both tests, because each step reads ledger or provider state that the step
 * before it left.
 */
package com.galrafen.kingcinema.app

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The two download channels driven from the Dart end, as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class KcDownloadChannelsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun durableDownloadsChannelKeepsTheLedgerAndSchedulesTheWorker() {
        // Each test starts its own activity, so WorkManager is rebuilt from this test's
        // Application before the channel is used.
        val dart = startApp()
        val channel = "kingcinema/durable_downloads"
        fun call(method: String, args: Any? = null) = dartCall(dart, channel, method, args)
        // A job is named by its id plus generation; every ledger call below passes both.
        val job = mapOf("id" to "m1", "generation" to "g1")
        val item = mapOf("id" to "m1", "filePath" to "/d/m1.mp4", "directUrl" to "https://h/m1", "title" to "Film")

        // Registering hands the job to Flutter (state flutter_running) and also enqueues the
        // durable worker as unique work.
        val registered = call("register", job + mapOf("partPath" to "/d/m1.part", "item" to item)) as Map<*, *>
        assertEquals(listOf(true, "flutter_running"), listOf(registered["accepted"], registered["state"]))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("kc_durable_direct_downloads_v1").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue("kc_durable_direct_download" in work.tags)

        assertEquals(true, call("heartbeat", job + ("downloadedBytes" to 400)))
        // The terminal token only lets through the abort or finish that presents it, so "other" is
        // refused and the issued token succeeds.
        val token = (call("beginFlutterTerminal", job) as Map<*, *>)["terminalToken"]
        assertEquals(false, call("abortFlutterTerminal", job + ("terminalToken" to "other")))
        assertEquals(true, call("abortFlutterTerminal", job + ("terminalToken" to token)))
        assertEquals(true, call("transition", job + ("state" to "paused")))
        // The notification command goes through a second ledger built on the same Application,
        // which the channel then sees.
        KcDurableDownloadLedger(app).applyNotificationCommand("m1", "resume")
        assertEquals(true, call("clearCommand", mapOf("id" to "m1")))
        // The second clear finds nothing left to clear and returns false.
        assertEquals(false, call("clearCommand", mapOf("id" to "m1")))
        val snapshot = (call("snapshots") as List<*>).single() as Map<*, *>
        // The resume command turned the paused job to retry; the 400 bytes from the heartbeat
        // survive as a Long, and the command is empty after the clear.
        assertEquals(listOf("retry", 400L, "Film", ""), listOf(snapshot["state"], snapshot["downloadedBytes"], snapshot["title"], snapshot["command"]))

        // Registered again, Flutter finishes it with the token it was given.
        call("register", job + mapOf("partPath" to "/d/m1.part", "item" to item))
        val finish = (call("beginFlutterTerminal", job) as Map<*, *>)["terminalToken"]
        assertEquals(true, call("finishFlutterTerminal", job + ("terminalToken" to finish)))
        // Once finished through its token, the same id and generation registers as terminal
        // instead of being accepted again.
        assertEquals(true, (call("register", job + mapOf("partPath" to "/d/m1.part", "item" to item)) as Map<*, *>)["terminal"])
        assertEquals("notImplemented", call("resumeAll"))

        // foregroundProgress starts the dataSync service with the progress, and stops it at zero.
        val progress = mapOf("activeCount" to 2, "percent" to 150, "title" to " ", "body" to "2 files", "keepCpuAwake" to true)
        // The reply is true here because activeCount is above zero; at zero it is false and the
        // service is stopped.
        assertEquals(true, call("foregroundProgress", progress))
        val start = shadowOf(app).nextStartedService
        assertEquals(KcDownloadForegroundService::class.java.name, start.component!!.className)
        // The service is built from the captured start intent so its onStartCommand runs as the
        // system would run it.
        val service = Robolectric.buildService(KcDownloadForegroundService::class.java, start).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(KcDownloadNotificationActions.notificationId, shadowOf(service).lastForegroundNotificationId)
        // The blank title makes the service fall back to its fixed heading.
        assertEquals("تنزيلات كينج سينما", shown.extras.getString("android.title"))
        // The percent of 150 is shown as 99, so the notification never reaches full progress.
        assertEquals(99, shown.extras.getInt("android.progress"))
        // keepCpuAwake took a wake lock, and clearing the progress releases it again.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(false, call("foregroundProgress", mapOf("activeCount" to 0)))
        assertEquals(KcDownloadForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // A start that arrives after the clear goes foreground before it stops.
        val late = Robolectric.buildService(KcDownloadForegroundService::class.java, start).create().startCommand(0, 2).get()
        assertEquals(KcDownloadNotificationActions.notificationId, shadowOf(late).lastForegroundNotificationId)
        assertTrue(shadowOf(late).isForegroundStopped && shadowOf(late).isStoppedBySelf)
    }

    @Test
    @Suppress("DEPRECATION")
    fun mediaStoreChannelPublishesFindsOpensSharesAndRemoves() {
        // The media provider answers under the "media" authority, and the 100,000-block StatFs
        // entry gives the publish step free space.
        Robolectric.buildContentProvider(KcTestMediaProvider::class.java).create("media")
        ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!, 100_000, 100_000, 100_000)
        val dart = startApp()
        fun call(method: String, args: Any? = null) = dartCall(dart, "kingcinema/download_media_store", method, args)
        val source = File(app.filesDir, "dl/film.mp4").apply { parentFile!!.mkdirs(); writeBytes(videoBytes(40_000)) }
        // registerVideo's default 1280x720 tracks yield the videoHeight of 720, and its audio
        // track matters because a movie requires audio.
        registerVideo(source)

        val inspected = call("inspect", mapOf("filePath" to source.path, "contentType" to "movie")) as Map<*, *>
        assertEquals(listOf(true, 720, true), listOf(inspected["acceptable"], inspected["videoHeight"], inspected["requiresAudio"]))
        val published = call("publish", mapOf("filePath" to source.path, "downloadId" to "m1", "contentType" to "movie")) as Map<*, *>
        assertEquals(published.toString(), true, published["published"])
        val location = published["location"] as String
        assertTrue(location.startsWith("content://media/external_primary/video/media/"))
        // Publishing moves the bytes, so the private source is gone afterwards.
        assertFalse(source.exists())
        assertEquals(true, call("exists", mapOf("location" to location, "expectedBytes" to 40_000)))
        // exists matches the byte count exactly: 40,000 passes and 39,999 fails.
        assertEquals(false, call("exists", mapOf("location" to location, "expectedBytes" to 39_999)))
        assertEquals(location, (call("lookup", mapOf("filePath" to source.path)) as Map<*, *>)["location"])
        // A stale location of row 9 with a wrong size is not returned; the reply is the published
        // row found from the file path.
        val playback = call("playbackLocation", mapOf("filePath" to source.path, "location" to "content://media/external_primary/video/media/9", "expectedBytes" to 1)) as Map<*, *>
        assertEquals(listOf(true, location), listOf(playback["published"], playback["location"]))
        val found = (call("discoverPublished") as List<*>).single() as Map<*, *>
        // The size comes from the provider's stored file length, so it is a Long of 40,000.
        assertEquals(listOf("film.mp4", 40_000L), listOf(found["displayName"], found["size"]))
        assertEquals(false, call("requiresLegacyWritePermission"))

        assertEquals(true, call("open", mapOf("location" to location)))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, location, "video/*"), listOf(view.action, view.dataString, view.type))
        assertEquals(true, call("share", mapOf("location" to location, "title" to "Film")))
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Sharing wraps an ACTION_SEND of video/mp4 in a chooser and passes the published location
        // as the stream.
        assertEquals(listOf(Intent.ACTION_CHOOSER, "video/mp4", location), listOf(chooser.action, send.type, send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString()))

        assertEquals(true, call("remove", mapOf("filePath" to source.path)))
        assertEquals(false, call("exists", mapOf("location" to location)))
        // Once the row is removed, exists without expectedBytes is false and discovery lists
        // nothing.
        assertEquals(emptyList<Any>(), call("discoverPublished"))

        // Into a folder the user picked: the document is published there, and removed with its marker.
        val tree = KcTestDocumentsProvider.install()
        val picked = File(app.filesDir, "dl/picked.mp4").apply { writeBytes(videoBytes(40_000)) }
        registerVideo(picked)
        // Given destinationTreeUri, the file is created as a document in the granted tree and not
        // as a media row.
        val inFolder = call("publish", mapOf("filePath" to picked.path, "contentType" to "movie", "destinationTreeUri" to tree.toString())) as Map<*, *>
        assertEquals(inFolder.toString(), true, inFolder["published"])
        val document = inFolder["location"] as String
        assertEquals(true, call("exists", mapOf("location" to document, "expectedBytes" to 40_000)))
        assertEquals(true, call("remove", mapOf("filePath" to picked.path)))
        assertEquals(false, call("exists", mapOf("location" to document)))
        // After removal, a lookup by the same path reports the missing public media as its reason.
        assertEquals("public_media_missing", (call("lookup", mapOf("filePath" to picked.path)) as Map<*, *>)["reason"])

        // A .ts download needs the MP4 remux: the Transformer stand-in reports its export failure
        // and the source stays for another try.
        val ts = File(app.filesDir, "dl/show.ts").apply { writeBytes(videoBytes(40_000)) }
        registerVideo(ts)
        val remux = call("publish", mapOf("filePath" to ts.path, "contentType" to "episode")) as Map<*, *>
        // A .ts source goes through the MP4 remux first; the export failure code is carried in the
        // reason and nothing is published.
        assertEquals(listOf(false, "gallery_remux_transformer_7001"), listOf(remux["published"], remux["reason"]))
        assertTrue(ts.exists())
        // A failed remux deletes its temporary output but keeps the source file.
        assertFalse(KcDownloadMp4Remuxer.temporaryFileFor(ts).exists())
    }
}
