/*
 * Turns an incoming chat push data map into a checked notification model, and turns that model
 * back into a tap payload. parse first needs isBoundChat, which requires the recipient key and a
 * message type that matches its outbox source type. It then checks the ids with validId and
 * positive, drops direct messages whose peer fields name someone other than the sender, and fills
 * a capped name, title and body, falling back to caller values or fixed Arabic defaults. A built
 * instance gives a conversation tag through tagFor and a tap map that reuses the field names parse
 * reads.
 */
package com.galrafen.kingcinema.app

import java.util.Locale

internal data class KcChatPush(
    val recipient: String,
    val group: Boolean,
    val target: String,
    val sender: String,
    val senderName: String,
    val title: String,
    val body: String,
    val messageId: String,
    val replyToId: String,
    val senderPhoto: String
) {
    /**
     * Computed again on every access from recipient, group and target alone, so all pushes to the
     * same conversation share one tag whatever their message id.
     */
    val tag: String get() =
        tagFor(
            recipient,
            group,
            target
        )

    fun tapData(): Map<String, String> =
        buildMap<String, String> {
            put(
                "type",
                if (group) "group_message" else "new_message"
            )
            put(
                recipientKey,
                recipient
            )
            put(
                "sender_id",
                sender
            )
            put(
                "sender_name",
                senderName
            )
            put(
                "message_id",
                messageId
            )

            // Group taps carry the group id and name; direct taps carry chat_with, which parse
            // always sets to the sender, plus a photo and reply id that may be empty strings.
            if (group) {
                put(
                    "group_id",
                    target
                )
                put(
                    "group_name",
                    title
                )
            } else {
                put(
                    "chat_with",
                    target
                )
                put(
                    "sender_photo",
                    senderPhoto
                )
                put(
                    "reply_to_id",
                    replyToId
                )
            }
        }

    companion object {
        /**
         * Besides keying the tap map, the presence of this key is the first thing isBoundChat
         * requires.
         */
        const val recipientKey =
            "kc_chat_recipient"
        const val tagPrefix =
            "kc_chat_conversation:"
        /**
         * Accepts 1 to 128 ASCII letters, digits, underscores, dots, colons or hyphens, and
         * nothing else.
         */
        private val identity =
            Regex(
                "[A-Za-z0-9_.:-]{1,128}"
            )

        private fun validId(
            value: String
        ): Boolean {
            if (
                !identity.matches(
                    value
                )
            ) {
                return false
            }

            // Placeholder ids are rejected whatever their case, so "NULL" or "Guest" fail just
            // like "null".
            return value.lowercase(
                Locale.ROOT
            ) !in setOf(
                "0",
                "null",
                "guest",
                "anonymous",
                "undefined"
            )
        }

        private fun positive(
            value: String
        ): Boolean {
            val number =
                value.toLongOrNull()
                    ?: return false

            // The round trip through toString keeps only canonical positive decimals: "42" passes,
            // while "042", "+42", "0" and "-3" fail, and values beyond Long range already fail at
            // toLongOrNull.
            return number > 0L &&
                value ==
                number.toString()
        }

        fun isBoundChat(
            data: Map<String, String>
        ): Boolean {
            if (
                !data.containsKey(
                    recipientKey
                )
            ) {
                return false
            }

            // Type and outbox source type must agree: a new_message with chat_group_message, or
            // any unknown type, returns false.
            return when (
                data["type"]
            ) {
                "new_message" ->
                    data[
                        "outbox_source_type"
                    ] == "chat_message"

                "group_message" ->
                    data[
                        "outbox_source_type"
                    ] in setOf(
                        "chat_group_message",
                        "chat_group_mention"
                    )

                else -> false
            }
        }

        fun parse(
            data: Map<String, String>,
            title: String = "",
            body: String = ""
        ): KcChatPush? {
            if (
                !isBoundChat(
                    data
                )
            ) {
                return null
            }

            // For direct chats the conversation target is the sender, so the group_id check below
            // applies only to groups.
            val group =
                data["type"] ==
                    "group_message"
            val recipient =
                data[recipientKey]
                    .orEmpty()
                    .trim()
            val sender =
                data["sender_id"]
                    .orEmpty()
                    .trim()
            val target =
                if (group) {
                    data["group_id"]
                        .orEmpty()
                } else {
                    sender
                }
            val messageId =
                data["message_id"]
                    .orEmpty()

            // Ids are checked after trimming, and a push whose sender equals its recipient is
            // dropped as a self-message.
            if (
                !validId(
                    recipient
                ) ||
                !validId(
                    sender
                ) ||
                sender == recipient ||
                !positive(
                    messageId
                ) ||
                (
                    group &&
                        !positive(
                            target
                        )
                    )
            ) {
                return null
            }

            if (
                !group
            ) {
                val peerKeys =
                    listOf(
                        "chat_with",
                        "conversation_id"
                    )

                // A direct push is rejected when chat_with or conversation_id is present,
                // non-blank and not exactly the sender; for example, chat_with "u1" with sender
                // "u2" returns null.
                if (
                    peerKeys.any { key ->
                        !data[key]
                            .isNullOrBlank() &&
                            data[key] !=
                            sender
                    }
                ) {
                    return null
                }
            }

            // Fallback order: the payload name, capped at 100 characters; then, for groups, a
            // fixed member label, or for direct chats the caller's title, and finally a fixed
            // default.
            val senderName =
                data["sender_name"]
                    .orEmpty()
                    .trim()
                    .take(100)
                    .ifEmpty {
                        if (group) {
                            "عضو في المجموعة"
                        } else {
                            title.trim()
                                .take(100)
                                .ifEmpty { "محادثة" }
                        }
                    }

            // Only groups use this value; direct pushes take senderName as their title.
            val safeTitle =
                data["group_name"]
                    .orEmpty()
                    .trim()
                    .take(100)
                    .ifEmpty {
                        title.trim()
                            .take(100)
                            .ifEmpty {
                                "مجموعة"
                            }
                    }

            // The payload body wins over the caller's body, and the truncation to 700 characters
            // applies to whichever is chosen.
            val payloadBody =
                data["body"]
                    .orEmpty()
                    .trim()
                    .ifEmpty {
                        body.trim()
                    }
                    .take(700)

            // Group bodies may begin with "Name:"; when that prefix matches the resolved sender
            // name it is stripped, so name "X" and body "X: hi" shows "hi".
            val visibleBody =
                if (group) {
                    payloadBody.removePrefix(
                        "$senderName:"
                    ).trimStart()
                } else {
                    payloadBody
                }
                    .ifEmpty { "رسالة جديدة" }

            return KcChatPush(
                recipient =
                    recipient,
                group =
                    group,
                target =
                    target,
                sender =
                    sender,
                senderName =
                    senderName,
                title =
                    if (group) {
                        safeTitle
                    } else {
                        senderName
                    },
                body =
                    visibleBody,
                messageId =
                    messageId,
                replyToId =
                    data["reply_to_id"]
                        .orEmpty()
                        .takeIf(
                            ::positive
                        )
                        .orEmpty(),
                senderPhoto =
                    data["sender_photo"]
                        .orEmpty()
                        .take(1024)
            )
        }

        fun tagFor(
            recipient:
            String,
            group: Boolean,
            target: String
        ): String {
            // The fields are joined with '|' before hashing, so recipient "a", a direct chat and
            // target "b" hash "a|false|b"; the tag is tagPrefix plus the first 32 characters of
            // the digest.
            val digest =
                KcNotificationReceiptPolicy.sha256(
                    "$recipient|" +
                        "$group|" +
                        target
                )

            return tagPrefix +
                digest.take(
                    32
                )
        }
    }
}
