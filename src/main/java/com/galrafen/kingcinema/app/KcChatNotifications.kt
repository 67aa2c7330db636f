/*
 * Keeps one messaging-style notification per chat conversation and one group summary per signed-in
 * recipient. Pushes enter through showFromFirebase or showForeground. show filters them, merges
 * them with the history read back from the row already shown, and passes them to post, then
 * refreshSummary recounts the group. An inline reply takes two calls around the caller's send:
 * beginReply checks the row and marks its tag as sending, and finishReply appends the text and
 * reposts. All notification reads and writes happen under one lock, which guards the in-flight
 * reply set, a short-lived cache of just-posted rows, and an epoch that clearAll advances.
 */
package com.galrafen.kingcinema.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import java.util.UUID

internal object KcChatNotifications {
    /**
     * Shared with KcChatNotificationReplyReceiver: the two actions name the broadcasts built by
     * broadcast(), and replyInput is the RemoteInput key holding the typed text.
     */
    const val replyAction = "com.galrafen.kingcinema.app.action.CHAT_REPLY"
    const val dismissAction = "com.galrafen.kingcinema.app.action.CHAT_NOTIFICATION_DISMISSED"
    const val replyInput = "kc_chat_reply_text"

    /**
     * Conversation rows all use childId and summaries all use summaryId, so rows differ only by
     * tag and notify with the same tag replaces a row in place.
     */
    private const val summaryId = 741_091
    private const val childId = 741_090
    /**
     * Only this many messages are rendered per row, and history is read back from the rendered
     * style, so older messages drop out of later updates too.
     */
    private const val historyLimit = 10
    private const val defaultChannel = "kc_support_loud_v11"
    /**
     * Message extra holding the server message id, used by show to drop a push already in the
     * history.
     */
    private const val rowKey = "kc_chat_message_id"
    private const val payloadKey = "kc_chat_notification_payload"
    /**
     * Random id stored on each row and embedded in its reply intent URI; beginReply refuses a
     * reply whose id no longer matches the row.
     */
    private const val generationKey = "kc_chat_reply_generation"
    private const val summaryPrefix = "kc_chat_summary:"
    private val lock = Any()
    /**
     * Tags with a reply between beginReply and finishReply; a second reply on the same tag is
     * refused until the first finishes.
     */
    private val sending = mutableSetOf<String>()
    /**
     * Insertion-ordered cache of rows posted in the last 800 ms of uptime, keyed by tag, and
     * trimmed to stay under 64 entries.
     */
    private val posting = java.util.LinkedHashMap<String, Pair<Notification, Long>>()
    /**
     * Captured by beginReply and compared by replyStillCurrent; clearAll advances it so replies
     * started earlier are dropped.
     */
    private var identityEpoch = 0L

    /**
     * Reads title, body and channel from the gcm.n.* keys; a missing key becomes an empty string.
     */
    fun showFromFirebase(context: Context, data: Map<String, String>) {
        show(
            context,
            data,
            data["gcm.n.title"].orEmpty(),
            data["gcm.n.body"].orEmpty(),
            data["gcm.n.android_channel_id"].orEmpty(),
        )
    }

    /**
     * Returns false when arguments is not a map or has no data map; data keys and values are
     * stringified, so a null value becomes "null".
     */
    fun showForeground(context: Context, arguments: Any?): Boolean {
        val map = arguments as? Map<*, *> ?: return false
        val data = (map["data"] as? Map<*, *>)
            ?.entries
            ?.associate { it.key.toString() to it.value.toString() }
            ?: return false

        return show(
            context,
            data,
            map["title"] as? String ?: "",
            map["body"] as? String ?: "",
            map["channelId"] as? String ?: "",
        )
    }

    private fun show(
        context: Context,
        data: Map<String, String>,
        title: String,
        body: String,
        channelId: String,
    ): Boolean {
        // Returns false only for data that is not a bound chat push. Past this point every outcome
        // returns true, including a parse failure, a disallowed recipient, a duplicate or a thrown
        // exception.
        if (!KcChatPush.isBoundChat(data)) return false
        return try {
            synchronized(lock) {
                val chat = KcChatPush.parse(data, title, body) ?: return@synchronized
                if (!allowed(context, chat.recipient)) return@synchronized
                val manager = context.getSystemService(NotificationManager::class.java)!!
                // current() checks the 800 ms cache first, so two pushes arriving back to back
                // both build on the newest history.
                val active = current(manager, chat.tag)
                val history = history(active).toMutableList()
                // A push whose message id is already in the history, for example a redelivery,
                // changes nothing.
                val duplicate = history.any { message ->
                    message.extras.getString(rowKey) == chat.messageId
                }
                if (duplicate) return@synchronized
                history += NotificationCompat.MessagingStyle.Message(
                    chat.body,
                    data["google.sent_time"]?.toLongOrNull()?.takeIf { it > 0L }
                        ?: System.currentTimeMillis(),
                    Person.Builder().setName(chat.senderName).setKey(chat.sender).build(),
                ).apply { extras.putString(rowKey, chat.messageId) }

                val activeTap = payload(active)
                // The tap target stays on the newest message id: if the row points at 42 and
                // message 40 arrives late, 40 joins the history but the tap still opens 42.
                val tapData = if (
                    activeTap != null &&
                    activeTap.messageId.toLong() > chat.messageId.toLong()
                ) {
                    activeTap
                } else {
                    chat
                }
                // An existing row keeps its generation, so a reply box opened on the previous
                // version still validates, and onlyUpdate keeps the update from re-alerting.
                post(
                    context = context,
                    manager = manager,
                    chat = tapData,
                    history = history,
                    channelId = channelId,
                    onlyUpdate = active != null,
                    generation = active?.extras?.getString(generationKey)
                        ?: UUID.randomUUID().toString(),
                )
                refreshSummary(context, manager, chat.recipient)
            }
            true
        } catch (e: Exception) {
            // Failures are swallowed; the push still counts as handled.
            true
        }
    }

    data class Reply(
        val chat: KcChatPush,
        val text: String,
        val requestId: String,
        val epoch: Long,
    )

    /**
     * Uses find rather than current, so only a row the system lists can be replied to. It returns
     * null on a tag or generation mismatch, a disallowed recipient, or a reply already in flight.
     */
    fun beginReply(context: Context, tag: String, generation: String, text: String): Reply? {
        synchronized(lock) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val active = find(manager, tag)?.notification ?: return null
            val chat = payload(active) ?: return null
            if (
                chat.tag != tag ||
                active.extras.getString(generationKey) != generation ||
                !allowed(context, chat.recipient) ||
                !sending.add(tag)
            ) {
                return null
            }
            // The same text under the same generation always yields the same id. It is built from
            // the generation and the first 24 characters of the text's hash.
            val requestId = "android_reply_${generation}_${
                KcNotificationReceiptPolicy.sha256(text).take(24)
            }"
            return Reply(chat, text, requestId, identityEpoch)
        }
    }

    fun finishReply(context: Context, reply: Reply, result: KcChatReplyResult) {
        synchronized(lock) {
            // The sending mark is cleared first, even when the update below is skipped.
            sending.remove(reply.chat.tag)
            if (!replyStillCurrent(context, reply)) return
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // A row dismissed while the reply was in flight is not recreated.
            if (find(manager, reply.chat.tag) == null) return
            val active = current(manager, reply.chat.tag) ?: return
            val chat = payload(active) ?: return
            val history = history(active).toMutableList()
            if (result.sent) {
                // A null sender makes MessagingStyle show the message as the user's own; the text
                // is cut to 700 characters.
                history += NotificationCompat.MessagingStyle.Message(
                    reply.text.take(700),
                    System.currentTimeMillis(),
                    null as Person?,
                )
            }
            // Keep the update on the channel of the row being replaced.
            val replacementChannel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                active.channelId
            } else {
                defaultChannel
            }
            // A sent reply gets a new generation, so the old reply action stops matching.
            val generation = if (!result.sent) active.extras.getString(generationKey) else null
            // The status string becomes the row's subtext.
            post(
                context,
                manager,
                chat,
                history,
                replacementChannel!!,
                true,
                generation ?: UUID.randomUUID().toString(),
                status = result.status,
            )
        }
    }

    /**
     * Called for the delete intent; the dismissed tag is excluded explicitly while the summary is
     * recounted.
     */
    fun onDismiss(context: Context, tag: String, recipient: String) {
        synchronized(lock) {
            posting.remove(tag)
            refreshSummary(
                context,
                context.getSystemService(NotificationManager::class.java)!!,
                recipient,
                removedTag = tag,
            )
        }
    }

    fun replyStillCurrent(context: Context, reply: Reply): Boolean =
        synchronized(lock) {
            // False after any clearAll since beginReply, or once the recipient stops being the
            // allowed current principal.
            reply.epoch == identityEpoch && allowed(context, reply.chat.recipient)
        }

    /**
     * Clears the conversation only if nothing newer than throughId is shown: with throughId 50, a
     * row at 48 is cancelled but a row at 52 stays.
     */
    fun clearConversation(
        context: Context,
        recipient: String,
        group: Boolean,
        target: String,
        throughId: Long,
    ) {
        synchronized(lock) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val tag = KcChatPush.tagFor(recipient, group, target)
            val active = payload(current(manager, tag))
            if (active == null || active.messageId.toLong() <= throughId) {
                posting.remove(tag)
                active?.let { manager.cancel(tag, childId) }
                refreshSummary(context, manager, recipient, tag)
            }
        }
    }

    fun clearAll(context: Context) {
        synchronized(lock) {
            // Advancing the epoch first makes finishReply ignore replies begun before this call.
            identityEpoch += 1
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val chatTags = posting.keys.toList()
            // Cached tags are cancelled as well, covering rows posted moments ago that
            // activeNotifications may not yet list.
            chatTags.forEach { manager.cancel(it, childId) }
            posting.clear()
            manager.activeNotifications.forEach { notification ->
                val tag = notification.tag ?: return@forEach
                // && binds tighter than ||, so each prefix is matched only with its own
                // notification id.
                if (notification.id == childId && tag.startsWith(tagPrefix) ||
                    notification.id == summaryId && tag.startsWith(summaryPrefix)
                ) {
                    manager.cancel(tag, notification.id)
                }
            }
        }
    }

    private fun post(
        context: Context,
        manager: NotificationManager,
        chat: KcChatPush,
        history: List<NotificationCompat.MessagingStyle.Message>,
        channelId: String,
        onlyUpdate: Boolean,
        generation: String = UUID.randomUUID().toString(),
        status: String? = null,
    ) {
        // The row is posted on the requested channel only if that channel exists; otherwise it
        // goes to the default channel.
        val targetChannel = channel(context, manager, channelId)
        val extras = Bundle().apply {
            putString(generationKey, generation)
            // Copy of the chat data, read back by payload().
            putBundle(
                payloadKey,
                Bundle().apply {
                    chat.tapData().forEach { (key, value) -> putString(key, value) }
                    // Travels only in the payload bundle, not in the tap extras, and is not one of
                    // the keys copied from chat.tapData().
                    putString(
                        "outbox_source_type",
                        if (chat.group) "chat_group_message" else "chat_message",
                    )
                    putString("body", chat.body)
                },
            )
        }
        // The user's own Person anchors the style; messages with a null sender are drawn as this
        // person.
        val style = NotificationCompat.MessagingStyle(
            Person.Builder()
                .setName("أنت")
                .setIcon(null)
                .build(),
        ).apply<NotificationCompat.MessagingStyle> {
            if (chat.group) {
                setConversationTitle(chat.title)
            }
            setGroupConversation(chat.group)
            // The most recent messages, oldest first.
            history
                .sortedBy { it.timestamp }
                .takeLast(historyLimit)
                .forEach { addMessage(it) }
        }
        // On Android 12 and later the reply intent must be mutable so the system can add the
        // RemoteInput text.
        val replyFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val remoteInput = RemoteInput.Builder(replyInput)
            .setLabel("اكتب ردّك")
            .build()
        // Replying needs an unlocked device and does not open the app; the intent carries the tag
        // and generation in its URI.
        val action = NotificationCompat.Action.Builder(
            0,
            "رد",
            broadcast(
                context,
                replyAction,
                chat.tag,
                generation,
                replyFlags,
            ),
        )
            .addRemoteInput(remoteInput)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .setAuthenticationRequired(true)
            .build()

        val builder = NotificationCompat.Builder(context, targetChannel)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(chat.title)
            .setContentText(chat.body)
            .setStyle(style)
            .setSubText(status)
            .setOnlyAlertOnce(onlyUpdate)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(redacted(context, targetChannel))
            .setGroup(groupKey(chat.recipient))
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentIntent(
                tap(
                    context,
                    chat.tag,
                    chat.tapData(),
                ),
            )
            .setDeleteIntent(
                broadcast(
                    context,
                    dismissAction,
                    chat.tag,
                    chat.recipient,
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setExtras(extras)
            .addAction(action)
        val notification = builder.build()
        manager.notify(chat.tag, childId, notification)
        prunePosts()
        // The oldest entry is evicted before insertion, even when chat.tag is already cached and
        // the map would not grow.
        if (posting.size >= 64) posting.remove(posting.keys.first())
        // The entry expires 800 ms of uptime after posting.
        posting[chat.tag] = notification to (SystemClock.uptimeMillis() + 800L)
    }

    private fun prunePosts() {
        val now = SystemClock.uptimeMillis()
        // Drops cache entries whose expiry time has passed.
        posting.entries.removeAll { (_, entry) -> entry.second <= now }
    }

    private fun refreshSummary(
        context: Context,
        manager: NotificationManager,
        recipient: String,
        removedTag: String? = null,
    ) {
        // Summaries are kept only for the signed-in principal, so a push for another recipient
        // leaves their group alone.
        if (recipient != KcNativeAppSession.currentPrincipal(context)) return
        val group = groupKey(recipient)
        val summaryTag = summaryPrefix + group
        prunePosts()
        // The count is the union of listed rows and cached rows in this recipient's group. For
        // example, 2 listed and 1 just posted give 3, or 2 if one of them is removedTag.
        val activeTags = manager.activeNotifications
            .filter { notification ->
                notification.id == childId &&
                    notification.tag?.startsWith(tagPrefix) == true &&
                    notification.notification.group == group
            }
            .mapNotNull { it.tag }
            .toMutableSet()
        activeTags += posting
            .filterValues { it.first.group == group }
            .keys
        if (removedTag != null) activeTags.remove(removedTag)
        // With no conversations left, the summary is cancelled rather than shown with zero.
        if (activeTags.isEmpty()) {
            manager.cancel(summaryTag, summaryId)
            return
        }
        val summaryChannel = channel(context, manager, defaultChannel)
        // The summary always uses the default channel, and its tap opens the inbox for this
        // recipient.
        val summary = NotificationCompat.Builder(context, summaryChannel)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle("رسائل Example App")
            .setContentText("محادثات جديدة (${activeTags.size})")
            .setNumber(activeTags.size)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(redacted(context, summaryChannel))
            .setContentIntent(
                tap(context, summaryTag, mapOf("type" to "chat_inbox", "kc_chat_recipient" to recipient)),
            )
            .setGroup(group)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .build()
        manager.notify(
            summaryTag,
            summaryId,
            summary,
        )
    }

    /**
     * Hashing keeps the raw recipient out of the group key; one recipient always maps to the same
     * group.
     */
    private fun groupKey(recipient: String): String =
        "kc_chat_messages:" + KcNotificationReceiptPolicy.sha256(recipient).take(32)

    private fun find(manager: NotificationManager, tag: String) =
        manager.activeNotifications.firstOrNull { it.id == childId && it.tag == tag }

    private fun current(manager: NotificationManager, tag: String): Notification? {
        prunePosts()
        // A row posted in the last 800 ms is read from the cache, since notify may not yet show in
        // activeNotifications; otherwise the listed row is used.
        return posting[tag]?.first ?: find(manager, tag)?.notification
    }

    private fun payload(notification: Notification?): KcChatPush? {
        // Rebuilds the chat from the bundle written by post(); a missing bundle gives null and a
        // missing value becomes an empty string.
        val bundle = notification?.extras?.getBundle(payloadKey) ?: return null
        return KcChatPush.parse(
            bundle.keySet().associateWith { key -> bundle.getString(key).orEmpty() },
        )
    }

    /**
     * A null notification, or one without a messaging style, yields an empty history.
     */
    private fun history(notification: Notification?): List<NotificationCompat.MessagingStyle.Message> =
        notification
            ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
            ?.messages
            .orEmpty()

    /**
     * Requires a non-empty recipient equal to the current principal, and both notification
     * preferences on; a preference that was never set counts as on.
     */
    private fun allowed(context: Context, recipient: String): Boolean {
        if (recipient.isEmpty()) return false
        if (KcNativeAppSession.currentPrincipal(context) != recipient) return false
        val preferences = KcNativeAppSession.preferences(context)
        return preferences.getBoolean("flutter.kc_notifications_enabled", true) &&
            preferences.getBoolean("flutter.kc_notification_pref_messages", true)
    }

    /**
     * Uses the requested channel when it exists; otherwise falls back to the
     * default channel, creating the app's channels when they are missing.
     */
    private fun channel(
        context: Context,
        manager: NotificationManager,
        requested: String,
    ): String {
        // Below Android O there are no channels, so the requested id is ignored and the default id
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (requested.isNotEmpty() && manager.getNotificationChannel(requested) != null) {
                return requested
            }
            if (manager.getNotificationChannel(defaultChannel) == null) {
                KcNotificationChannels.ensure(context)
            }
        }
        return defaultChannel
    }

    private fun redacted(context: Context, channel: String): Notification =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle("دردشة Example App")
            .setContentText("رسالة جديدة")
            .build()

    /**
     * Every broadcast shares request code 0; the tag and value in the data URI keep each
     * conversation's PendingIntent separate, and FLAG_UPDATE_CURRENT refreshes a matching one.
     */
    private fun broadcast(
        context: Context,
        actionName: String,
        tag: String,
        value: String,
        flags: Int,
    ) = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, KcChatNotificationReplyReceiver::class.java).apply {
            action = actionName
            data = Uri.Builder()
                .scheme("kc-chat-notification")
                .authority(context.packageName)
                .appendPath(tag)
                .appendPath(value)
                .build()
        },
        flags,
    )

    /**
     * The tag in the URI keeps each row's tap intent separate. CLEAR_TOP with SINGLE_TOP delivers
     * the tap to a running MainActivity instead of stacking a new one.
     */
    private fun tap(context: Context, tag: String, data: Map<String, String>) =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).apply {
                action = "FLUTTER_NOTIFICATION_CLICK"
                this.data = Uri.Builder()
                    .scheme("kc-chat-tap")
                    .authority(context.packageName)
                    .appendPath(tag)
                    .build()
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                data.forEach { (key, value) -> putExtra(key, value) }
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Tag prefix that clearAll and refreshSummary use to recognise conversation rows.
     */
    private const val tagPrefix = "kc_chat_conversation:"
}
