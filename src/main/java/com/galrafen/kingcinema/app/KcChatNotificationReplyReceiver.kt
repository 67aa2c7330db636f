/*
 * Handles a chat notification's dismiss and inline-reply actions. A dismiss is passed straight to
 * KcChatNotifications. A reply is checked, registered with beginReply, and then sent over HTTPS on
 * a small thread pool, while goAsync keeps the broadcast pending. A deadline posted on the main
 * looper sets the shared expired flag and finishes the broadcast; the worker reads that flag at
 * each stage of the request. Every outcome is reported through finishReply as a KcChatReplyResult.
 */
package com.galrafen.kingcinema.app

import android.app.KeyguardManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class KcChatNotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val uri = intent.data ?: return
        // Only kc-chat-notification URIs whose authority is this package and whose path is exactly
        // id/token are handled; anything else is ignored.
        if (uri.scheme != "kc-chat-notification" ||
            uri.authority != context.packageName ||
            uri.pathSegments.size != 2) return
        val (id, token) = uri.pathSegments
        if (!id.startsWith("kc_chat_conversation:")) return
        if (intent.action == "com.galrafen.kingcinema.app.action.CHAT_NOTIFICATION_DISMISSED") {
            KcChatNotifications.onDismiss(context, id, token)
            return
        }
        if (intent.action != "com.galrafen.kingcinema.app.action.CHAT_REPLY") return
        // On a locked device the reply is dropped without being recorded or sent.
        if (context.getSystemService(KeyguardManager::class.java)?.isDeviceLocked == true) return
        val input = RemoteInput.getResultsFromIntent(intent) ?: return
        // Trimming first means whitespace-only text becomes length 0 and is dropped, as is
        // anything over 4000 characters.
        val text = input.getCharSequence("kc_chat_reply_text")
            ?.toString()?.trim()?.takeIf { it.length in 1..4000 } ?: return
        val appContext = context.applicationContext
        // A null from beginReply returns before goAsync, so the broadcast completes normally.
        val reply = KcChatNotifications.beginReply(appContext, id, token, text) ?: return
        val asyncResult = goAsync()
        // Written by the main-thread deadline and read by the worker thread, so it must be atomic.
        val expired = AtomicBoolean(false)
        val dispatch = KcBoundedBroadcastDispatch(
            executor,
            { delay, expire ->
                // Marks the reply as expired once the deadline passes; cancelled through the returned deadline.
                val task = Runnable { expireAndFinish(expired, expire) }
                handler.postDelayed(task, delay)
                KcBroadcastDeadline { handler.removeCallbacks(task) }
            },
            8000L,
            { handledError -> onReplyFailure(appContext, reply, handledError) }
        )
        dispatch.dispatch(asyncResult::finish) { finish ->
            sendReplyAndFinish(appContext, reply, expired, finish)
        }
    }

    companion object {
        private val handler = Handler(Looper.getMainLooper())
        /**
         * At most two sends run at once and two more may queue; the default rejection policy
         * refuses further submissions. Idle core threads also stop after 30 seconds.
         */
        private val executor = ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(2)
        ).apply { allowCoreThreadTimeOut(true) }

        /**
         * Any error handed over by the dispatcher is recorded as Unconfirmed, because the message
         * may or may not have reached the server.
         */
        private fun onReplyFailure(context: Context, reply: KcChatNotifications.Reply, e: Exception) {
            KcChatNotifications.finishReply(context, reply, KcChatReplyResult.Unconfirmed)
        }

        private fun sendReplyAndFinish(
            context: Context,
            reply: KcChatNotifications.Reply,
            expired: AtomicBoolean,
            finish: () -> Unit
        ) {
            val result = sendReply(context, reply, expired)
            try {
                KcChatNotifications.finishReply(context, reply, result)
            } finally {
                // Sits in finally so the broadcast is finished even if finishReply throws.
                finish()
            }
        }

        private fun sendReply(
            context: Context,
            reply: KcChatNotifications.Reply,
            expired: AtomicBoolean
        ): KcChatReplyResult {
            val chat = reply.chat
            // With no stored session for the recipient, sending is not attempted.
            val session = KcNativeAppSession.read(context, chat.recipient)
                ?: return KcChatReplyResult.SessionRequired
            val path = if (chat.group) {
                "/api/chat_groups.php?action=send_message"
            } else {
                "/api/chat.php"
            }
            val uri = session.receiptEndpoint.resolve(path)
            val body = JSONObject()
                .put("expected_principal", chat.recipient)
                .put("sender_id", chat.recipient)
                .put("client_message_id", reply.requestId)
            if (chat.group) body
                .put("group_id", chat.target.toLong())
                .put("body", reply.text)
                .put("media_type", "text")
            else body
                .put("action", "send_message")
                .put("receiver_id", chat.target)
                .put("message_text", reply.text)
                .put("message_type", "text")
            val payload = body.toString()
            // The payload is signed as a string and sent as these bytes, both taken from the same
            // text.
            val bytes = payload.toByteArray(Charsets.UTF_8)
            var connection: HttpsURLConnection? = null
            return try {
                val headers = session.signedPostHeaders(uri, payload, KcNativeAppSession.nowMs(context))
                // These checks come after signing, since the reply may have expired or been
                // replaced in the meantime.
                if (expired.get()) return KcChatReplyResult.Unconfirmed
                if (!KcChatNotifications.replyStillCurrent(context, reply)) {
                    return KcChatReplyResult.SessionRequired
                }
                val latest = KcNativeAppSession.read(context, chat.recipient)
                // A changed binding means the signed headers belong to an older session.
                if (latest?.binding != session.binding) return KcChatReplyResult.SessionRequired
                connection = uri.toURL().openConnection() as HttpsURLConnection
                connection.apply {
                    instanceFollowRedirects = false
                    connectTimeout = 2_500
                    readTimeout = 3_500
                    requestMethod = "POST"
                    doOutput = true
                    headers.forEach { (k, v) -> setRequestProperty(k, v) }
                    // The length is the UTF-8 byte count, not the character count.
                    setFixedLengthStreamingMode(bytes.size)
                }
                connection.outputStream.use {
                    // This is the last check before the body goes out; returning here writes no
                    // body bytes.
                    if (expired.get() ||
                        !KcChatNotifications.replyStillCurrent(context, reply)
                    ) return KcChatReplyResult.Unconfirmed
                    it.write(bytes)
                }
                // A 5xx status counts as Unconfirmed rather than Rejected. Any other non-2xx
                // status except 401 is Rejected, including 3xx, since redirects are not followed.
                when (val status = connection.responseCode) {
                    401 -> KcChatReplyResult.SessionRequired
                    in 200..299 -> {
                        val response = connection.inputStream.use { input ->
                            JSONObject(ByteArrayOutputStream().also { out ->
                                val buffer = ByteArray(2048)
                                // If the deadline passes mid-read, whatever has been read is still
                                // parsed; a truncated JSON body throws and ends as Unconfirmed.
                                while (!expired.get()) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // The body is capped at 32 KiB. For example, 31,000 bytes plus
                                    // a 2048-byte read gives 33,048, which exceeds 32,768, so the
                                    // require throws and the result is Unconfirmed.
                                    require(out.size() + read <= 32 * 1024)
                                    out.write(buffer, 0, read)
                                }
                            }.toString("UTF-8"))
                        }
                        // A 2xx counts as Sent only when success is true, principal echoes the
                        // recipient and message_id is positive.
                        if (response.optBoolean("success") &&
                            response.optString("principal") == chat.recipient &&
                            response.optLong("message_id") > 0L
                        ) KcChatReplyResult.Sent else KcChatReplyResult.Rejected
                    }
                    else -> if (status >= 500) KcChatReplyResult.Unconfirmed else KcChatReplyResult.Rejected
                }
            } catch (_: Exception) {
                // Timeouts, I/O errors and parse errors all map here.
                KcChatReplyResult.Unconfirmed
            } finally {
                // This runs on every return path, including the early returns taken inside the
                // output-stream block.
                connection?.disconnect()
            }
        }

        private fun expireAndFinish(expired: AtomicBoolean, finish: () -> Unit) {
            // The flag is set before finishing so that a worker still running sees the expiry.
            expired.set(true)
            finish()
        }
    }
}
