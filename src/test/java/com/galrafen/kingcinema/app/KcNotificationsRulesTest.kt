/*
 * Runs the notification rules against the app code under Robolectric. It covers campaign pushes
 * handed to KcCampaignMessagingService, tap routing decisions, receipt inputs, retry and delay
 * timing, endpoint and request signing, receipt retry without a session, chat push parsing and
 * posting chat notifications. Each test first runs setUp, which installs KcNotificationsHost,
 * clears chat notifications and signs in "u1"; the session, receipt and chat cases depend on that
 * user. Results are read back from NotificationManager's active notifications and from the receipt
 * rows that KcNotificationsHost exposes.
 */
package com.galrafen.kingcinema.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.galrafen.kingcinema.app.KcNotificationReceiptPolicy as Policy
import com.galrafen.kingcinema.app.KcNotificationTapDestination.DROP
import com.galrafen.kingcinema.app.KcNotificationTapDestination.EXTERNAL
import com.galrafen.kingcinema.app.KcNotificationTapDestination.FLUTTER
import com.galrafen.kingcinema.app.KcNotificationsHost.campaign
import com.galrafen.kingcinema.app.KcNotificationsHost.chat
import com.galrafen.kingcinema.app.KcNotificationsHost.extras
import com.galrafen.kingcinema.app.KcNotificationsHost.receiptRows
import com.galrafen.kingcinema.app.KcNotificationsHost.signIn
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the notification jobs rest on, and an error path each. */
@RunWith(RobolectricTestRunner::class)
class KcNotificationsRulesTest {
    /**
     * JUnit builds a new instance for every test, so these fields and the captured clock are fresh
     * per test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Read once, so every relative time in a test is measured from the same instant.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // The order matters: the host is installed before any state is cleared or a session is
        // written. Signing in "u1" is what later makes recipient "u1" count as the signed-in user.
        KcNotificationsHost.install()
        // Removes chat notifications left by an earlier test, so counts such as the two messages
        // checked below start from nothing.
        KcChatNotifications.clearAll(app)
        signIn(app, "u1")
    }

    /**
     * Finds the first active notification that carries the given tag, or null when none is posted.
     */
    private fun tag(t: String) = manager.activeNotifications.firstOrNull { it.tag == t }?.notification

    @Test
    fun campaignExpiryDropsLatePushesOnly() {
        // The service is created through Robolectric so handleIntent runs on a real service
        // instance rather than a mock.
        val service = Robolectric.buildService(KcCampaignMessagingService::class.java).create().get()
        // Each push gets a google.sent_time in milliseconds, which defaults to now. The expiry and
        // age rules are judged against this value.
        fun deliver(data: Map<String, String>, sentAt: Long = now) =
            service.handleIntent(Intent().putExtras(extras(data + ("google.sent_time" to "$sentAt"))))
        // Sent one millisecond more than a day ago, so the push is dropped for age.
        deliver(campaign(43), sentAt = now - 86_400_001L)
        // The expiry is in epoch seconds, one second in the past, so the push is dropped.
        deliver(campaign(44, expiresAt = now / 1000L - 1L))
        assertNull(tag("kc_campaign_43") ?: tag("kc_campaign_44"))
        // A dropped campaign must also leave no pending receipt row.
        assertEquals(0, receiptRows(app, "pending").length())
        // Not a campaign tag (leading zero): shown as posted, without expiry, however old.
        deliver(campaign(45, tag = "kc_campaign_045"), sentAt = 1L)
        // A missing extra reads as 0, so this shows that no expiry was attached to the posted
        // notification.
        assertEquals(0L, tag("kc_campaign_045")!!.extras.getLong("kc_expiry_millis"))
        // A bound chat push never reaches the plugin's service.
        deliver(chat("u1", "u2", 5) + ("gcm.n.tag" to "chat"))
        // The plugin's service posts nothing for a chat push that is bound to a recipient.
        assertNull(tag("chat"))
    }

    @Test
    fun tapRoutePolicy() {
        val click = "FLUTTER_NOTIFICATION_CLICK"
        // Decides with the click action and the data map, using the current time in epoch seconds.
        fun decide(action: String?, vararg data: Pair<String, String>) =
            KcNotificationTapRoutePolicy.decide(action, mapOf(*data), now / 1000L)
        // A plain VIEW action is not a notification tap, even with a message id, so it is dropped.
        assertEquals(DROP, decide(Intent.ACTION_VIEW, "google.message_id" to "0:1").destination)
        // With no action, a message id is what qualifies the tap for Flutter; without one the tap
        // is dropped, as the next line shows.
        assertEquals(DROP, decide(null, "type" to "movie").destination)
        assertEquals(FLUTTER, decide(null, "google.message_id" to "0:1", "type" to "movie").destination)
        // Both a flat "link" and a URL inside the JSON "payload" resolve to an external route. A
        // non-integer number in the payload does not stop it from parsing.
        assertEquals(KcNotificationTapRouteDecision(EXTERNAL, "http://a.example/x"),
            decide(click, "type" to "external_url", "link" to "http://a.example/x"))
        assertEquals(KcNotificationTapRouteDecision(EXTERNAL, "https://a.example/n"),
            decide(click, "payload" to """{"type":"external","url":"https://a.example/n","n":1.5}"""))
        // Claimed external without one usable URL: dropped, never handed to Flutter.
        assertEquals(DROP, decide(click, "type" to "external", "url" to "ftp://a.example/x").destination)
        // Two different candidate URLs count as ambiguous, so the tap is dropped rather than one
        // of them being chosen.
        assertEquals(DROP, decide(click, "type" to "external", "url" to "https://a.example/1", "link" to "https://a.example/2").destination)
        // The nested JSON reader skips no whitespace (its whitespace set is a hidden literal): invalid, dropped.
        assertEquals(DROP, decide(click, "payload" to """{"type": "movie"}""").destination)
        // A signed display descriptor: the trusted key id and host are hidden literals, so the
        // trusted route never matches and the advertised descriptor blocks the plain link: dropped.
        assertEquals(DROP, decide(click, "google.message_id" to "0:1", "route_kind" to "external", "route_type" to "external",
            "url" to "https://a.example/x", "notification_display_key_id" to "k").destination)
    }

    @Test
    fun receiptPolicyRules() {
        // Expires two days from now, in epoch seconds, so the push is well inside its validity.
        val data = campaign(42, expiresAt = now / 1000L + 2 * 86_400L)
        val input = Policy.input(data, "received", now)!!
        // The message hash is the SHA-256 of a string built from the message id and campaign id,
        // not of the raw payload.
        assertEquals(42L to Policy.sha256("0:42%kc"), input.campaignId to input.messageHash)
        // The expiry is the receipt time plus the fixed retention, not the campaign's own expiry.
        assertEquals(now + Policy.retentionMs, input.expiresAtMs)
        // Each variant must be rejected: a zero-padded campaign id, a tag naming another campaign,
        // an 85-character signature, a display expiry equal to now, and a missing message id.
        listOf(
            data + ("campaign_id" to "042"), data + ("gcm.n.tag" to "kc_campaign_43"),
            data + ("notification_display_signature" to "S".repeat(85)),
            data + ("notification_display_expires_at" to "${now / 1000L}"), data - "google.message_id",
        ).forEach { assertNull(Policy.input(it, "received", now)) }
        // "opened" is not an accepted receipt kind.
        assertNull(Policy.input(data, "opened", now))

        // Cases traced: 3 attempts give 240 000 ms; adding 90 000 gives 270 000; 9 attempts are
        // capped at one hour. An explicit 7 200 000 passes through unchanged, while Long.MAX_VALUE
        // is capped at one day.
        assertEquals(listOf(240_000L, 270_000L, 3_600_000L, 7_200_000L, 86_400_000L), listOf(
            Policy.retryDelayMs(3, 0L), Policy.retryDelayMs(3, 90_000L), Policy.retryDelayMs(9, 0L),
            Policy.retryDelayMs(0, 0L, 7_200_000L), Policy.retryDelayMs(0, 0L, Long.MAX_VALUE)))
        // With a large remaining time, "received" is jittered between 1 and 15 minutes and
        // "push_open" between 20 seconds and 2 minutes.
        assertTrue(Policy.initialDelayMs("d", 42L, "received", 10_000_000L) in 60_000L..900_000L)
        assertTrue(Policy.initialDelayMs("d", 42L, "push_open", 10_000_000L) in 20_000L..120_000L)
        // When the last argument is small the delay shrinks: 50 000 gives 47 000 and 1 000 gives
        // 0.
        assertEquals(listOf(47_000L, 0L), listOf(50_000L, 1_000L).map { Policy.initialDelayMs("d", 42L, "received", it) })
        // A first argument up to 300 000 ms past now is still retained; one millisecond more is
        // not.
        assertTrue(Policy.retained(now + 300_000L, now + 1L, now) && !Policy.retained(now + 300_001L, now + 1L, now))
        // A row whose time is a full retention period in the past is no longer retained.
        assertFalse(Policy.retained(now - Policy.retentionMs, now + 1L, now))
        // A reply only ends the retry when it matches both the campaign and the kind. "duplicate"
        // counts as terminal, but a kind mismatch does not, even with "accepted".
        assertTrue(Policy.terminalReply(42L, "received", 42L, "received", "duplicate"))
        assertFalse(Policy.terminalReply(42L, "received", 42L, "push_open", "accepted"))

        val source = "king_mobile_api_primary_v3"
        // The explicit port is kept, and the receipt path replaces the lone trailing slash.
        assertEquals(URI("https://h.example:8443/api/notification_receipts.php"), Policy.primaryEndpoint("https://h.example:8443/", source))
        // Each pair is rejected: plain http, an API base with a path, userinfo in the URL, or a
        // source other than the one exact string.
        listOf("http://h.example" to source, "https://h.example/v1" to source, "https://u@h.example" to source,
            "https://h.example" to "bundled_primary", "https://h.example" to "other").forEach { (api, from) ->
            assertNull(Policy.primaryEndpoint(api, from))
        }
    }

    @Test
    fun signingPayloadsAndSignedHeaders() {
        val key = "a".repeat(64)
        val nonce = "b".repeat(32)
        val bodyHash = Policy.sha256("{}")
        // Standard test vectors for SHA-256 and HMAC-SHA256, both in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Policy.sha256("abc"))
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
            Policy.hmac("key", "The quick brown fox jumps over the lazy dog"))
        // The first payload carries the path and the query separately; the second omits the query
        // and appends the key. Both begin with timestamp, nonce and method.
        assertEquals(
            "1700000000:$nonce:POST:/api/chat_groups.php:action=send_message:$bodyHash:t:d" to
                "1700000000:$nonce:POST:/api/chat_groups.php:$bodyHash:t:d:$key",
            Policy.signingPayloads("{}", "t", "d", key, "1700000000", nonce, URI("https://h/api/chat_groups.php?action=send_message")),
        )
        // Without a URI the default endpoint path is used, and the query field stays empty, which
        // gives the double colon.
        assertEquals("1700000000:$nonce:POST:${Policy.endpointPath}::$bodyHash:t:d",
            Policy.signingPayloads("{}", "t", "d", key, "1700000000", nonce).first)
        // A key that is too short, a line break in a field, and a blank HMAC key all throw rather
        // than sign.
        assertThrows(IllegalArgumentException::class.java) { Policy.signingPayloads("{}", "t", "d", "x", "1", nonce) }
        assertThrows(IllegalArgumentException::class.java) { Policy.signingPayloads("{}", "t\n", "d", key, "1", nonce) }
        assertThrows(IllegalArgumentException::class.java) { Policy.hmac(" ", "x") }

        val session = KcNativeAppSession.read(app, "u1")!!
        // Milliseconds are truncated to whole seconds for X-KC-Ts, so 1 700 000 000 999 becomes
        // "1700000000".
        val headers = session.signedPostHeaders(session.receiptEndpoint, "{}", 1_700_000_000_999L)
        assertEquals("1700000000", headers["X-KC-Ts"])
        assertEquals(KcNativeAppSession.currentKeyId(), headers["X-KC-Key-Id"])
        assertEquals(bodyHash, headers["X-KC-Body-Sha256"])
        // Signed headers go to the receipt endpoint's own origin only.
        assertThrows(IllegalArgumentException::class.java) {
            session.signedPostHeaders(URI("https://127.0.0.2:1/api/chat.php"), "{}", now)
        }
        // A session is only read for the user signed in during setUp.
        assertNull(KcNativeAppSession.read(app, "u2"))
    }

    @Test
    fun receiptsWithoutSessionAreRetriedInAnHour() {
        // A wrapped payload is read through its JSON.
        val data = campaign(42) - "campaign_id" + ("payload" to """{"campaign_id":"42"}""")
        KcNotificationReceipts.received(app, data)
        // Removing the session bundle forces the flush down its no-session path. The skew value
        // written here shifts the scheduled retry time.
        KcNativeAppSession.preferences(app).edit().remove("flutter.kc_app_session_bundle_v1")
            .putLong("flutter.kc_clock_skew_offset_v1", 1000L).commit()
        // The flag starts false.
        KcNotificationReceipts.flushBatch(app, AtomicBoolean(false))
        val row = receiptRows(app, "pending").getJSONObject(0)
        assertEquals(1, row.getInt("attempts"))
        // The lower bound adds 1 000 000 ms for the skew value of 1000 written above, plus one
        // hour for the retry.
        assertTrue(row.getLong("next_at_ms") >= now + 1_000_000L + 3_600_000L)
        // A conflicting wrapped value rejects the payload.
        KcNotificationReceipts.received(app, campaign(43) + ("payload" to """{"campaign_id":"44"}"""))
        // A flat id of 43 disagrees with a wrapped id of 44, so no second row is queued.
        assertEquals(1, receiptRows(app, "pending").length())
    }

    @Test
    fun chatPushParsing() {
        val direct = chat("u1", "u2", 5)
        // A chat push is bound only when it names a recipient and is not a group-message outbox
        // source.
        assertFalse(KcChatPush.isBoundChat(direct - "kc_chat_recipient"))
        assertFalse(KcChatPush.isBoundChat(direct + ("outbox_source_type" to "chat_group_message")))
        val group = direct + mapOf("type" to "group_message", "outbox_source_type" to "chat_group_mention",
            "group_id" to "9", "group_name" to "Club", "body" to "Sam: hi")
        val parsedGroup = KcChatPush.parse(group)!!
        // The group name becomes the title, the "Sam: " prefix is stripped from the body, and the
        // group id becomes the tap target.
        assertEquals(listOf("Club", "hi", "9"), listOf(parsedGroup.title, parsedGroup.body, parsedGroup.target))
        assertEquals("9", parsedGroup.tapData()["group_id"])
        val parsed = KcChatPush.parse(direct + ("reply_to_id" to "042"), body = "caller")!!
        // A zero-padded reply id is blanked instead of failing the parse, and the tap data points
        // the chat at the sender.
        assertEquals(listOf("Sam", "hello", "", "u2"), listOf(parsed.title, parsed.body, parsed.replyToId, parsed.tapData()["chat_with"]))
        assertFalse(parsed.tag == KcChatPush.tagFor("u1", true, "u2"))
        // Each variant must fail to parse: the sender is the recipient, the recipient is "Guest",
        // the message id is zero-padded, chat_with names another user, or the group id is 0.
        listOf(
            direct + ("sender_id" to "u1"), direct + ("kc_chat_recipient" to "Guest"), direct + ("message_id" to "042"),
            direct + ("chat_with" to "u3"), group + ("group_id" to "0"),
        ).forEach { assertNull(KcChatPush.parse(it)) }
    }

    @Test
    fun chatNotificationsShowOnlyForTheSignedInRecipientOnce() {
        // Reads the chat notification posted under this fixed id, or null when none is posted.
        val row = { manager.activeNotifications.firstOrNull { it.id == 741_090 }?.notification }
        // Another recipient, or messages switched off: handled, nothing shown.
        assertTrue(KcChatNotifications.showForeground(app, mapOf("data" to chat("u7", "u2", 5))))
        KcNativeAppSession.preferences(app).edit().putBoolean("flutter.kc_notification_pref_messages", false).commit()
        assertTrue(KcChatNotifications.showForeground(app, mapOf("data" to chat("u1", "u2", 5))))
        assertNull(row())
        KcNativeAppSession.preferences(app).edit().putBoolean("flutter.kc_notification_pref_messages", true).commit()
        // A redelivered message is not added twice; a late older message keeps the tap on the newest.
        listOf(6L, 6L, 5L).forEach { KcChatNotifications.showFromFirebase(app, chat("u1", "u2", it, "m$it")) }
        assertEquals(2, row()!!.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.size)
        // The tap payload stays on message 6, the newest, and is not moved back to the
        // later-delivered message 5.
        assertEquals("6", row()!!.extras.getBundle("kc_chat_notification_payload")!!.getString("message_id"))
    }
}
