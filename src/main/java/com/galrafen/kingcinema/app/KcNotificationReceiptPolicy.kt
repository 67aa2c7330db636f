/*
 * Holds the receipt rules. input turns a push payload into a checked Input or null. key and
 * initialDelayMs derive stable values from SHA-256 digests. retained and retryDelayMs decide how
 * long receipts live and when they are retried. primaryEndpoint, signingPayloads and hmac build
 * the signed request. input returns null on bad data, while signingPayloads and hmac throw
 * IllegalArgumentException.
 */
package com.galrafen.kingcinema.app

import java.net.URI
import java.security.MessageDigest
import java.util.regex.Pattern
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object KcNotificationReceiptPolicy {
    internal const val batchSize = 20
    internal const val maxPending = 512
    internal const val maxCompleted = 1024
    internal const val retentionMs = 24L * 60L * 60L * 1000L
    internal const val endpointPath = "/api/notification_receipts.php"

    data class Input(
        val campaignId: Long,
        val kind: String,
        val messageHash: String,
        val displaySha: String,
        val displaySignature: String,
        val displayKeyId: String,
        val expiresAtMs: Long
    )

    fun input(data: Map<String, String>, kind: String, nowMs: Long): Input? {
        if (kind !in setOf("received", "push_open") || nowMs <= 0L) return null
        val campaignText = data["campaign_id"].orEmpty()
        /**
         * The id must be 1 to 18 digits with no leading zero, so it always fits in a Long; for
         * example, "042" is rejected.
         */
        if (!Pattern.compile("[1-9][0-9]{0,17}").matcher(campaignText).matches()) return null
        val campaign = campaignText.toLongOrNull() ?: return null
        val messageId = data["google.message_id"] ?: data["gcm.message_id"] ?: return null
        /**
         * The id must be printable ASCII with no spaces, and only its SHA-256 hash is kept.
         */
        if (messageId.isEmpty() || messageId.length > 512 || !messageId.all { it in '!'..'~' }) return null
        val tag = data["notification_tag"] ?: data["gcm.n.tag"]
        /**
         * A tag is optional, but if present it must name this campaign, such as kc_campaign_42 for
         * campaign 42.
         */
        if (tag != null && tag != "kc_campaign_$campaign") return null
        val sha = data["notification_display_sha256"].orEmpty()
        val signature = data["notification_display_signature"].orEmpty()
        val keyId = data["notification_display_key_id"].orEmpty()
        if (!Pattern.compile("[a-f0-9]{64}").matcher(sha).matches() ||
            !Pattern.compile("[A-Za-z0-9_-]{86}").matcher(signature).matches() ||
            !Pattern.compile("[A-Za-z0-9_.-]{1,64}").matcher(keyId).matches()
        ) return null
        val expiresAtSeconds = data["notification_display_expires_at"]?.toLongOrNull() ?: return null
        /**
         * This bound keeps the conversion to milliseconds far from Long overflow.
         */
        if (expiresAtSeconds !in 1..253_402_300_799L) return null
        val expiresAtMs = expiresAtSeconds * 1000L
        if (expiresAtMs <= nowMs) return null
        // The receipt outcome window never outlives the local 24h retention window.
        return Input(campaign, kind, sha256(messageId), sha, signature, keyId, minOf(expiresAtMs, nowMs + retentionMs))
    }

    fun key(device: String, campaign: Long, kind: String): String =
        sha256("kc-receipt-v1|$device|$campaign|$kind")

    /**
     * An observed time up to five minutes ahead of now is accepted, but it must be positive and
     * less than 24h old, and the expiry must still be in the future.
     */
    fun retained(observed: Long, expiry: Long, now: Long): Boolean {
        return expiry > now && observed > 0L && observed <= now + 5L * 60L * 1000L &&
            now - observed < retentionMs
    }

    /**
     * The base delay doubles from 30s and is capped at one hour. For attempts=3 it is 240s plus up
     * to 30s of jitter. For attempts of 7 or more, 3840s is capped at 3600s. A larger Retry-After,
     * up to 24h, wins.
     */
    fun retryDelayMs(attempts: Int, jitter: Long, retryAfterMs: Long = 0L): Long {
        val bounded = attempts.coerceIn(0, 7)
        val base = 30_000L * (1L shl bounded)
        return maxOf(
            minOf(60L * 60L * 1000L, base) + jitter.coerceIn(0L, 30_000L),
            retryAfterMs.coerceIn(0L, 24L * 60L * 60L * 1000L)
        )
    }

    /**
     * The first 8 hex digits give a non-negative value below 2^32. push_open waits 20s to 120s and
     * received waits 60s to 900s. The result is cut to 3s before the remaining time, never below
     * zero: remainingMs 50,000 gives at most 47,000.
     */
    fun initialDelayMs(device: String, campaign: Long, kind: String, remainingMs: Long): Long {
        val digest = sha256("$device|$campaign|$kind").take(8).toLong(16)
        val base = if (kind == "push_open") 20_000L else 60_000L
        val range = if (kind == "push_open") 100_000L else 840_000L
        return minOf(base + (digest % (range + 1L)), maxOf(0L, remainingMs - 3_000L))
    }

    fun mobileEnabled(capability: Boolean, televisionMode: Boolean, leanback: Boolean, television: Boolean): Boolean =
        capability && !televisionMode && !leanback && !television

    /**
     * Only https URIs with a host and no user info, query, fragment or path beyond "/" pass, and
     * the result keeps that host and port with endpointPath. Any parse error gives null.
     */
    fun primaryEndpoint(api: String, source: String): java.net.URI? {
        try {
            val uri = java.net.URI(api)
            val trustedBuiltIn =
                source == "king_mobile_api_primary_v3" ||
                    (source == "bundled_primary" && api == "https://media-api.example")
            if (trustedBuiltIn && uri.scheme == "https") {
                val host = uri.host
                if (host != null && host.isNotBlank() && uri.rawUserInfo == null && uri.rawQuery == null &&
                    uri.rawFragment == null && uri.rawPath in setOf("", "/")
                ) {
                    return java.net.URI("https", null, uri.host, uri.port, endpointPath, null, null)
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    fun signingPayloads(
        body: String,
        session: String,
        device: String,
        keyId: String,
        timestamp: String,
        nonce: String,
        endpoint: URI = URI(endpointPath)
    ): Pair<String, String> {
        require(
            session.isNotBlank() &&
                session.length <= 512 &&
                session.none { it.code < 32 || it.code == 127 } &&
                device.isNotBlank() &&
                device.length <= 128 &&
                device.none { it.code < 32 || it.code == 127 }
        )
        require(Pattern.compile("[a-f0-9]{64}").matcher(keyId).matches())
        require(timestamp.toLongOrNull()?.takeIf { it > 0L } != null)
        require(Pattern.compile("[a-f0-9]{32}").matcher(nonce).matches())
        val bodyHash = sha256(body)
        val path = endpoint.path
        val query = endpoint.rawQuery ?: ""
        // The first payload carries the path and query, while the second omits both and ends with
        // keyId. The default endpoint has no query, so that field is empty.
        return "$timestamp:$nonce:POST:$path:$query:$bodyHash:$session:$device" to
            "$timestamp:$nonce:POST:$path:$bodyHash:$session:$device:$keyId"
    }

    fun terminalReply(
        sentCampaign: Long,
        sentKind: String,
        campaign: Long,
        kind: String,
        status: String
    ): Boolean = campaign == sentCampaign && kind == sentKind && status in setOf(
        "accepted", "duplicate", "expired", "invalid"
    )

    /**
     * Masking to 0..255 makes negative bytes print as two lowercase digits, so -1 becomes "ff".
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun hmac(seed: String, payload: String): String {
        require(seed.isNotBlank() && seed.length <= 1024)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(seed.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The seed's UTF-8 bytes are the key, and the result is 64 lowercase hex characters.
        return hex(mac.doFinal(payload.toByteArray(Charsets.UTF_8)))
    }

    fun sha256(value: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)))
}
