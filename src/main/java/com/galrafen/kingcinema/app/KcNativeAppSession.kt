/*
 * Rebuilds a signed app session from records a Flutter layer keeps in shared preferences, plus a
 * device key in the Android Keystore, and uses it to produce headers for POST requests. read
 * checks the launch record, the session bundle, an optional principal, the device id and the key,
 * and returns null on any failure. signedPostHeaders then limits requests to the receipt
 * endpoint's origin. It stamps each request with a timestamp and a fresh nonce, signs one payload
 * with the private key and sends an hmac value over another built from the seed. nowMs supplies a
 * clock corrected by a stored skew offset.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import org.json.JSONObject

import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature

internal class KcNativeAppSession private constructor(
    val receiptEndpoint: URI,
    val device: String,
    val key: String,
    val binding: String,
    private val seed: String,
    private val token: String,
    private val signingKey: PrivateKey,
) {
    fun signedPostHeaders(
        endpoint: URI,
        body: String,
        timeMs: Long,
    ): Map<String, String> {
        // Headers carrying the token and signatures are built only for the receipt endpoint's
        // scheme, host and port, with no user info, or this throws. Ports compare literally, so an
        // omitted port (-1) differs from an explicit 443.
        require(
            endpoint.scheme == receiptEndpoint.scheme &&
                endpoint.host == receiptEndpoint.host &&
                endpoint.port == receiptEndpoint.port &&
                endpoint.rawUserInfo == null,
        )
        // Whole seconds, for example 1700000123456 ms gives "1700000123".
        val ts = (timeMs / 1000L).toString()
        // Sixteen fresh random bytes per call from the shared SecureRandom.
        val nonce = KcNotificationReceiptPolicy.hex(
            ByteArray(16).also(random::nextBytes),
        )
        val (bootstrap, signed) = KcNotificationReceiptPolicy.signingPayloads(
            body, token, device, key, ts, nonce, endpoint,
        )
        // A new Signature per call, because the object keeps signing state between update and
        // sign.
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(signingKey)
        signature.update(signed.toByteArray(Charsets.UTF_8))
        val reqSignature = Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
        return mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "X-KC-Ts" to ts,
            "X-KC-Nonce" to nonce,
            "X-KC-Client" to "app",
            "X-KC-Sig-Version" to "2",
            "X-KC-Body-Sha256" to KcNotificationReceiptPolicy.sha256(body),
            "X-KC-Sig" to KcNotificationReceiptPolicy.hmac(seed, bootstrap),
            "X-KC-Device-Id" to device,
            "X-KC-Session" to token,
            "X-KC-Key-Id" to key,
            "X-KC-Req-Sig" to reqSignature,
            "X-KC-Sig-Alg" to "SHA256withECDSA",
        )
    }

    internal companion object {
        private const val signingAlias = "king_cinema_device_signing_v1"
        private val random = SecureRandom()

        fun read(context: Context, expectedPrincipal: String? = null): KcNativeAppSession? {
            return try {
                val preferences = preferences(context)
                val launchRaw = preferences.getString("flutter.kc_runtime_launch_lkg_v3", null)
                    ?: return null
                val launch = JSONObject(launchRaw)
                // A missing or non-numeric "v" reads as 0, so it is rejected.
                if (launch.optInt("v") != 3) return null
                val receiptEndpoint = KcNotificationReceiptPolicy.primaryEndpoint(
                    launch.optString("api"),
                    launch.optString("source"),
                ) ?: return null
                val seed = launch.optString("signing_seed").trim()
                // An empty seed or one longer than 1024 characters rejects the whole session.
                if (seed.isEmpty() || seed.length > 1024) return null
                val bundleRaw = preferences.getString("flutter.kc_app_session_bundle_v1", null)
                    ?: return null
                val bundle = JSONObject(bundleRaw)
                // A missing state reads as "" and is accepted. The expiry must be over 30 seconds
                // past the adjusted now, so with now at 1000 s, an expiry of 1030 fails and 1031
                // passes. A missing expiry reads as 0 and fails.
                if (
                    bundle.optInt("schema") != 1 ||
                    bundle.optString("state") !in listOf("", "active") ||
                    bundle.optLong("expires_at_unix") <= nowMs(context) / 1000L + 30L
                ) return null
                // With a principal given, both the bundle's user_id and the stored uid must equal
                // it, and an empty principal always fails.
                if (expectedPrincipal != null) {
                    if (expectedPrincipal.isEmpty() || bundle.optString("user_id").trim() != expectedPrincipal) {
                        return null
                    }
                    val flutterUid = currentPrincipal(context)
                    if (flutterUid != expectedPrincipal) return null
                }
                val token = bundle.optString("token").trim()
                val device = preferences.getString("flutter.kc_device_id", "")
                    .orEmpty()
                    .trim()
                if (token.isEmpty() || device.isEmpty()) return null
                val keyStore = keystore()
                // A missing alias, or a key that is not a PrivateKey, yields null.
                val signingKey = keyStore.getKey(signingAlias, null) as? PrivateKey ?: return null
                val key = keyId(keyStore) ?: return null
                KcNativeAppSession(
                    receiptEndpoint,
                    device,
                    key,
                    KcNotificationReceiptPolicy.sha256(
                        "$launchRaw\u0000$bundleRaw\u0000$device\u0000$key",
                    ),
                    seed,
                    token,
                    signingKey,
                )
            } catch (_: Exception) {
                null
            }
        }

        fun currentKeyId(): String? = try {
            keyId(keystore())
        } catch (_: Exception) {
            null
        }

        fun currentPrincipal(context: Context): String {
            val preferences = preferences(context)
            // A blank uid falls back to user_id, and both blank give "".
            return preferences.getString("flutter.uid", "").orEmpty().trim().ifEmpty {
                preferences.getString("flutter.user_id", "").orEmpty().trim()
            }
        }

        fun nowMs(context: Context): Long {
            val offset = try {
                preferences(context).getLong("flutter.kc_clock_skew_offset_v1", 0L)
            } catch (_: Exception) {
                0L
            }.coerceIn(-30 * 24 * 60 * 60L, 30 * 24 * 60 * 60L)
            return System.currentTimeMillis() + offset * 1000L
        }

        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        /**
         * AndroidKeyStore must be loaded, with a null parameter, before any lookup.
         */
        private fun keystore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        /**
         * The key id is the SHA-256 of the certificate's encoded public key, or null when there is
         * no certificate under the alias.
         */
        private fun keyId(keyStore: KeyStore): String? =
            keyStore.getCertificate(signingAlias)
                ?.publicKey
                ?.encoded
                ?.let { encoded ->
                    KcNotificationReceiptPolicy.hex(
                        MessageDigest.getInstance("SHA-256").digest(encoded),
                    )
                }
    }
}
