/*
 * Exercises the app's notification entry points the way Android and FCM reach them. These are the
 * messaging service and receiver for pushes, the chat reply and delete intents, the click router
 * activity, and the receipt and retention job services. Each test signs in by writing preferences
 * through KcNotificationsHost, triggers one entry point, then checks posted notifications, receipt
 * rows, pending jobs or the requests the local HTTPS backend logged. setUp installs the test
 * keystore and TLS trust and clears chat notifications before every test, and waitFor awaits work
 * that continues off the calling thread.
 */
package com.galrafen.kingcinema.app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import com.galrafen.kingcinema.app.KcNotificationsHost.campaign
import com.galrafen.kingcinema.app.KcNotificationsHost.chat
import com.galrafen.kingcinema.app.KcNotificationsHost.extras
import com.galrafen.kingcinema.app.KcNotificationsHost.jobParams
import com.galrafen.kingcinema.app.KcNotificationsHost.receiptRows
import com.galrafen.kingcinema.app.KcNotificationsHost.signIn
import com.galrafen.kingcinema.app.KcNotificationsHost.waitFor
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each notification job, run the way the system or FCM delivers to it. */
@RunWith(RobolectricTestRunner::class)
class KcNotificationsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadowed system services; notifications and jobs posted earlier in a test stay visible
     * through them.
     */
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val scheduler = app.getSystemService(JobScheduler::class.java)!!

    @Before
    fun setUp() {
        KcNotificationsHost.install()
        KcChatNotifications.clearAll(app)
        // The device clock reads the wall clock the app's code reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    /**
     * Finds a posted notification by tag and id; here campaigns post under id 0, the external
     * publisher under 7 and chat rows under 741_090.
     */
    private fun active(tag: String?, id: Int = 0) = manager.activeNotifications.firstOrNull { it.tag == tag && it.id == id }
    /**
     * Uses the app's own tag helper, so the tests match whatever tag the chat row is posted under.
     */
    private fun chatTag(recipient: String, peer: String) = KcChatPush.tagFor(recipient, false, peer)

    @Test
    fun channelsCreatedAtStartupWithTheirSounds() {
        val channel = manager.getNotificationChannel("kc_support_loud_v11")!!
        // The count covers every channel the app has created by startup.
        assertEquals(23, manager.notificationChannels.size)
        // The sound URI must name the raw resource, and that resource must exist in the package.
        assertEquals(Uri.parse("android.resource://${app.packageName}/raw/kc_support_loud"), channel.sound)
        assertTrue(app.resources.getIdentifier("kc_support_loud", "raw", app.packageName) != 0)
    }

    @Test
    fun campaignPushRecordedShownRepostedWithTimeoutAndRetentionRun() {
        signIn(app, "u1")
        // An older campaign whose expiry is 1 ms after the epoch, so retention treats it as long
        // expired.
        manager.notify("kc_campaign_7", 0, Notification.Builder(app, "kc_general_loud_v11")
            .setSmallIcon(app.applicationInfo.icon).setExtras(Bundle().apply { putLong("kc_expiry_millis", 1L) }).build())
        val push = campaign(42)
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName).putExtras(extras(push))
        // Resolving the FCM event intent checks that the manifest routes it to this service, not
        // just that the class works.
        val declared = app.packageManager.resolveService(intent, 0)!!.serviceInfo.name
        assertEquals(KcCampaignMessagingService::class.java.name, declared)
        // startCommand delivers the intent the way the system would, with start id 1.
        Robolectric.buildService(KcCampaignMessagingService::class.java, intent).create().startCommand(0, 1)

        val shown = active("kc_campaign_42")!!.notification
        assertEquals("kc_movies_loud_v11", shown.channelId)
        // The expiry extra is the payload's Unix seconds multiplied by 1000.
        assertEquals(push.getValue("notification_display_expires_at").toLong() * 1000L, shown.extras.getLong("kc_expiry_millis"))
        // The payload expires an hour ahead, so the timeout lies between 1 ms and 3_600_000 ms.
        assertTrue(shown.timeoutAfter in 1L..3_600_000L)
        // Receiving records a pending received row and books the receipt flush job.
        val row = receiptRows(app, "pending").getJSONObject(0)
        assertEquals("received" to 42L, row.getString("event_type") to row.getLong("campaign_id"))
        assertNotNull(scheduler.getPendingJob(144_012))
        // Retention runs on its own: the expired campaign goes while the new one stays.
        waitFor("retention cancels the expired campaign") { active("kc_campaign_7") == null }
        assertNotNull(active("kc_campaign_42"))
    }

    @Test
    fun chatPushInBackgroundShownNativelyOtherPushHandedToPlugin() {
        signIn(app, "u1")
        // FCM's broadcasts come from a sender holding the receiver's permission.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND")
        // A cached importance makes the app look backgrounded, which is the case where the chat
        // push is shown natively.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply { importance = IMPORTANCE_CACHED },
        ))
        // Sent as the FCM receive broadcast, so the app's declared receivers handle it.
        fun deliver(data: Map<String, String>) = app.sendBroadcast(
            Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).putExtras(extras(data)),
        )
        deliver(chat("u1", "u2", 5))
        waitFor("chat row and summary") {
            // A chat push posts both the conversation row and a summary notification under the
            // next id.
            active(chatTag("u1", "u2"), 741_090) != null && manager.activeNotifications.any { it.id == 741_091 }
        }
        val row = active(chatTag("u1", "u2"), 741_090)!!.notification
        assertEquals("hello", row.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A push that is not a chat goes on to the Firebase plugin, which shows up as a
        // rebroadcast with the plugin's action and the same data.
        deliver(mapOf("type" to "promo", "google.message_id" to "0:9"))
        waitFor("plugin handoff") {
            shadowOf(app).broadcastIntents.any {
                it.action == FlutterFirebaseMessagingReceiver.ACTION_REMOTE_MESSAGE && it.getStringExtra("type") == "promo"
            }
        }
    }

    /**
     * Shows a chat row through the foreground path, then replies through its first action the way
     * the system does with typed text.
     */
    private fun showChatAndReply(text: String): Notification {
        assertTrue(KcChatNotifications.showForeground(app, mapOf("data" to chat("u1", "u2", 5), "title" to "Sam", "body" to "hello")))
        val action = active(chatTag("u1", "u2"), 741_090)!!.notification.actions[0]
        val fillIn = Intent()
        // The text is stored under the action's RemoteInput key in a fill-in intent, which is
        // merged when the PendingIntent is sent.
        RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, Bundle().apply { putCharSequence("kc_chat_reply_text", text) })
        action.actionIntent.send(app, 0, fillIn)
        // Read right after sending, before any backend result arrives.
        return active(chatTag("u1", "u2"), 741_090)!!.notification
    }

    /**
     * The row's sub text carries the reply status, and stays null until a result arrives.
     */
    private fun status() = active(chatTag("u1", "u2"), 741_090)?.notification?.extras?.getCharSequence(Notification.EXTRA_SUB_TEXT)

    @Test
    fun replyPostedToBackendResultShownThenDismissed() {
        // The backend's principal matches the signed-in user, so the reply is accepted with 200.
        KcNotificationsHost.backend("u1").use { backend ->
            signIn(app, "u1", backend.url())
            val before = showChatAndReply("on my way")
            waitFor("reply result") { status() != null }
            assertEquals(KcChatReplyResult.Sent.status, status().toString())
            val sent = backend.requests.single()
            assertEquals("/api/chat.php" to 200, sent.path to sent.status)
            val body = JSONObject(sent.body)
            assertEquals(listOf("u2", "on my way", "send_message"),
                listOf(body.getString("receiver_id"), body.getString("message_text"), body.getString("action")))
            assertTrue(body.getString("client_message_id").startsWith("android_reply_"))
            // The sent reply joins the history and the row takes a new generation.
            val after = active(chatTag("u1", "u2"), 741_090)!!.notification
            // Two messages: the incoming hello and the sent reply.
            assertEquals(2, (after.extras.getParcelableArray(Notification.EXTRA_MESSAGES) ?: emptyArray()).size)
            assertFalse(before.extras.getString("kc_chat_reply_generation") == after.extras.getString("kc_chat_reply_generation"))

            // Dismissing the only row also removes the summary.
            after.deleteIntent.send()
            waitFor("summary gone") { manager.activeNotifications.none { it.id == 741_091 } }
        }
    }

    @Test
    fun replyRejectedByBackendAsksToSignInAgain() {
        // Principal u9 does not match the signed-in u1, so the backend answers 401.
        KcNotificationsHost.backend("u9").use { backend ->
            signIn(app, "u1", backend.url())
            showChatAndReply("hi")
            waitFor("reply result") { status() != null }
            assertEquals(KcChatReplyResult.SessionRequired.status, status().toString())
            assertEquals(401, backend.requests.single().status)
        }
    }

    @Test
    fun tapRoutedToBrowserOrForwardedToMainActivityOrDropped() {
        signIn(app, "u1")
        // External: the publisher's notification, tapped, opens the only browser.
        val url = "https://example.org/offer"
        // A single browsable handler, so the router has exactly one activity to open the URL with.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" } },
        )
        val data = mapOf("type" to "external", "url" to url, "google.message_id" to "0:77")
        assertTrue(KcExternalNotificationPublisher.show(app, mapOf("id" to 7, "title" to "Offer", "body" to "Open", "channelId" to "kc_general_loud_v11", "data" to data)))
        // The saved intent is the one the content PendingIntent would fire; the test runs it
        // through the router directly.
        val tap = shadowOf(active(null, 7)!!.notification.contentIntent).savedIntent
        val external = Robolectric.buildActivity(KcNotificationClickRouterActivity::class.java, tap).create().get()
        val opened = shadowOf(external).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(url), opened.action to opened.data)
        // The router finishes itself after handing off.
        assertTrue(external.isFinishing)

        // Flutter: a campaign tap goes to MainActivity and records the open after its receipt.
        val push = campaign(42)
        // Recording the receipt first makes the open the second pending row.
        KcNotificationReceipts.received(app, push)
        val forward = Robolectric.buildActivity(KcNotificationClickRouterActivity::class.java,
            Intent(app, KcNotificationClickRouterActivity::class.java).setAction("FLUTTER_NOTIFICATION_CLICK").putExtras(extras(push)),
        ).create().get()
        val started = shadowOf(forward).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("42", started.getStringExtra("campaign_id"))
        waitFor("open receipt") { receiptRows(app, "pending").length() == 2 }
        assertEquals("push_open", receiptRows(app, "pending").getJSONObject(1).getString("event_type"))

        // Dropped: a VIEW intent is no tap; nothing starts.
        val dropped = Robolectric.buildActivity(KcNotificationClickRouterActivity::class.java,
            Intent(Intent.ACTION_VIEW).setClass(app, KcNotificationClickRouterActivity::class.java).putExtras(extras(push)),
        ).create().get()
        assertNull(shadowOf(dropped).nextStartedActivity)
        // The router finishes itself even when it drops an intent.
        assertTrue(dropped.isFinishing)
    }

    @Test
    fun receiptsFlushedWithSignedHeadersByTheJob() {
        KcNotificationsHost.backend("u1").use { backend ->
            signIn(app, "u1", backend.url())
            KcNotificationReceipts.received(app, campaign(42))
            // Receiving books the flush job; its id and extras are reused to start the service the
            // way JobScheduler would.
            val job = scheduler.getPendingJob(144_012)!!
            // Past the row's first-send delay (at most 900 s), as the Dart side's clock skew tells.
            signIn(app, "u1", backend.url(), skewSeconds = 1000L)
            val service = Robolectric.buildService(KcNotificationReceiptJobService::class.java).create().get()
            // true means the work continues off the main thread, so the test waits for
            // jobFinished.
            assertTrue(service.onStartJob(jobParams(job.id, job.extras)))
            waitFor("job finished") { shadowOf(service).isJobFinished }

            val sent = backend.requests.single()
            assertEquals("/api/notification_receipts.php" to 200, sent.path to sent.status)
            // The headers name the client, the signature version and the device id that signIn
            // stored.
            assertEquals(listOf("app", "2", KcNotificationsHost.device),
                listOf(sent.headers["x-kc-client"], sent.headers["x-kc-sig-version"], sent.headers["x-kc-device-id"]))
            val event = JSONObject(sent.body).getJSONArray("events").getJSONObject(0)
            assertEquals(42L to "received", event.getLong("campaign_id") to event.getString("event_type"))
            // After the flush, the row has moved from pending to complete.
            assertEquals(0 to 1, receiptRows(app, "pending").length() to receiptRows(app, "complete").length())
        }
    }

    @Test
    fun retentionJobPrunesExpiredAndKeepsLiveCampaigns() {
        // Posts a campaign-style notification under id 0 with the given expiry extra.
        fun post(tag: String, expiry: Long) = manager.notify(tag, 0, Notification.Builder(app, "kc_general_loud_v11")
            .setSmallIcon(app.applicationInfo.icon).setExtras(Bundle().apply { putLong("kc_expiry_millis", expiry) }).build())
        // An expiry of 1 is long past, so campaign 1 goes; campaign 2's 0 is kept, so 0 is not
        // read as a past time; other has a past expiry but no campaign tag and is left alone.
        post("kc_campaign_1", 1L)
        post("kc_campaign_2", 0L)
        post("other", 1L)
        val service = Robolectric.buildService(KcNotificationRetentionJobService::class.java).create().get()
        // Started directly with the periodic job's id and empty extras.
        assertTrue(service.onStartJob(jobParams(1262686584, android.os.PersistableBundle())))
        waitFor("job finished") { shadowOf(service).isJobFinished }
        assertEquals(setOf("kc_campaign_2", "other"), manager.activeNotifications.map { it.tag }.toSet())
        // A kept campaign with no timeout keeps the periodic job booked.
        assertEquals(15L * 60L * 1000L, scheduler.getPendingJob(1262686584)!!.intervalMillis)
    }

    @Test
    fun publicCallsShowAndClearConversations() {
        signIn(app, "u1")
        fun show(peer: String, id: Long) =
            KcChatNotifications.showForeground(app, mapOf("data" to chat("u1", peer, id), "title" to "Sam", "body" to "hi"))
        // Two peers give two rows, each under its own tag with the same id.
        assertTrue(show("u2", 5) && show("u3", 6))
        // Data without chat fields is not shown, and the call returns false.
        assertFalse(KcChatNotifications.showForeground(app, mapOf("data" to mapOf("type" to "promo"))))
        // Clearing up to message 4 leaves the row that shows message 5.
        KcChatNotifications.clearConversation(app, "u1", false, "u2", 4)
        assertNotNull(active(chatTag("u1", "u2"), 741_090))
        // Clearing up to 5 removes that row only; u3's row remains.
        KcChatNotifications.clearConversation(app, "u1", false, "u2", 5)
        assertNull(active(chatTag("u1", "u2"), 741_090))
        assertNotNull(active(chatTag("u1", "u3"), 741_090))
        // clearAll removes every remaining notification, including the summary.
        KcChatNotifications.clearAll(app)
        assertTrue(manager.activeNotifications.isEmpty())
    }
}
