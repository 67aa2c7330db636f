/*
 * Builds Android Keystore attestation evidence for a challenge payload and hands the JSON result
 * to a callback on the main looper. collectAsync lets only one run happen at a time and runs
 * collect on a single background thread. collect checks the payload, creates a fresh P-256 signing
 * key whose attestation challenge is the SHA-256 of the payload, bounds-checks the certificate
 * chain and signs the raw payload. Every rejection or failure becomes a version-1 JSON with status
 * "unavailable", and the key is deleted after each run.
 */
package com.galrafen.kingcinema.app

import android.annotation.TargetApi
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

internal object KcInstallationEvidence {
    /**
     * One fixed alias is reused on every run, so concurrent runs would overwrite each other's key;
     * the running flag prevents that.
     */
    private const val ALIAS = "kingcinema.installation.evidence.v1"
    private const val MAX_CERTIFICATES = 8
    /**
     * Per-certificate and total caps: for example, four 8 KiB certificates total exactly 32 KiB
     * and pass, while five would not.
     */
    private const val MAX_CERTIFICATE_BYTES = 8 * 1024
    private const val MAX_TOTAL_CERTIFICATE_BYTES = 32 * 1024
    private val executor = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)

    fun collectAsync(payload: String, done: (String) -> Unit) {
        // A call made while a run is in progress gets "unavailable" at once, synchronously on the
        // caller's thread, not through the main looper.
        if (!running.compareAndSet(false, true)) {
            done(status("unavailable"))
            return
        }
        executor.execute {
            val result = try {
                collect(payload)
            } catch (e: Throwable) {
                status("unavailable")
            }
            // The flag is cleared before posting, so the callback itself may start a new
            // collection.
            running.set(false)
            Handler(Looper.getMainLooper()).post { invokeSafely(done, result) }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun collect(payload: String): String {
        if (!payload.startsWith("KC-INSTALL-EVIDENCE-V1\n")) {
            return status("unavailable")
        }
        val challengeBytes = payload.toByteArray(Charsets.UTF_8)
        if (challengeBytes.size > 2048) {
            return status("unavailable")
        }
        // Nullable so the finally block only deletes the entry once the keystore has actually
        // loaded.
        var keyStore: KeyStore? = null
        return try {
            keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
            }
            // Clears any key left from an earlier run so the new key and chain are freshly
            // generated.
            if (keyStore.containsAlias(ALIAS)) {
                keyStore.deleteEntry(ALIAS)
            }
            val keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore",
            )
            val builder = KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(
                    MessageDigest.getInstance("SHA-256").digest(challengeBytes),
                )
            keyPairGenerator.initialize(builder.build())
            val keyPair = keyPairGenerator.generateKeyPair()
            // The chain's first certificate is the new key's attestation certificate, followed by
            // its issuers.
            val chain = keyStore.getCertificateChain(ALIAS)
                ?: return status("unavailable")
            // Requires at least the leaf plus one issuer.
            if (chain.size !in 2..MAX_CERTIFICATES) {
                return status("unavailable")
            }
            val encoded = chain.map { it.encoded }
            if (encoded.any { it.size !in 1..MAX_CERTIFICATE_BYTES }) {
                return status("unavailable")
            }
            val total = encoded.sumOf { it.size }
            if (total > MAX_TOTAL_CERTIFICATE_BYTES) {
                return status("unavailable")
            }
            // The raw payload bytes are signed, not its digest, so a verifier needs the same
            // payload and the leaf certificate's public key.
            val proof = Signature.getInstance("SHA256withECDSA").run {
                initSign(keyPair.private)
                update(challengeBytes)
                sign()
            }
            // Certificates are Base64 without line breaks and keep the keystore chain order.
            JSONObject()
                .put("version", 1)
                .put("status", "provided")
                .put(
                    "certificates",
                    JSONArray(encoded.map { Base64.encodeToString(it, Base64.NO_WRAP) }),
                )
                .put("proof", Base64.encodeToString(proof, Base64.NO_WRAP))
                .toString()
        } catch (e: Exception) {
            status("unavailable")
        } finally {
            // The attestation key is single-use; always drop it from the keystore.
            keyStore?.let { store ->
                runCatching {
                    // Runs even after the early returns above; runCatching keeps a failed delete
                    // from replacing the returned result.
                    store.deleteEntry(ALIAS)
                }
            }
        }
    }

    private fun status(value: String): String = JSONObject()
        .put("version", 1)
        .put("status", value)
        .toString()

    /**
     * Exceptions thrown by the callback are swallowed so they never propagate into the main
     * looper.
     */
    private fun invokeSafely(done: (String) -> Unit, payload: String) {
        runCatching {
            done(payload)
        }
    }
}
