/*
 * Sets up the device-side pieces that the notification tests need: two EC key pairs made with the
 * JDK's keytool, one for the device signing key and one for the local HTTPS backend. install puts
 * the device key behind a KeyStore provider named AndroidKeyStore and makes HttpsURLConnection
 * trust the backend's certificate. It must therefore run before app code opens the keystore or a
 * connection. signIn, campaign, chat and extras build the preferences and push payloads the app
 * reads, while waitFor and jobParams let tests drive asynchronous and JobScheduler work.
 */
package com.galrafen.kingcinema.app

import android.app.job.JobParameters
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import com.galrafen.kingcinema.backend.KcBackendServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * What the device and the Dart side supply in tests: the device's "AndroidKeyStore" (a provider
 * holding an EC signing key under the app's alias), the trust of the backend stand-in's
 * certificate, the FlutterSharedPreferences values pointing the app at the backend.
 */
internal object KcNotificationsHost {
    /**
     * Alias the device key pair is generated under; the provider serves that key by this name.
     */
    const val alias = "king_cinema_device_signing_v1"
    /**
     * signIn writes seed, token and device into preferences, and backend hands the same values to
     * the server, so both sides agree on them.
     */
    const val seed = "seed-1"
    const val token = "token-1"
    const val device = "device-1"
    private val pass = "kc-test".toCharArray()
    /**
     * Lazy, so keytool runs at most once per test JVM, on the first install or backend call.
     */
    private val deviceKeys by lazy { keytool(alias) }
    /**
     * The SAN entry lets the certificate pass hostname checks for connections to 127.0.0.1.
     */
    private val backendKeys by lazy { keytool("backend", "-ext", "san=ip:127.0.0.1") }
    /**
     * A single context both serves and trusts the same self-signed backend key: its key managers
     * present it and its trust managers accept it.
     */
    private val tls: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                    .apply { init(backendKeys, pass) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(backendKeys) }.trustManagers,
                null,
            )
        }
    }

    private fun keytool(name: String, vararg ext: String): KeyStore {
        // The temp file is deleted right away so keytool creates the keystore itself; an existing
        // empty file would not load as PKCS12.
        val file = File.createTempFile("kc-$name", ".p12").apply { delete(); deleteOnExit() }
        val process = ProcessBuilder(
            listOf(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", name,
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=$name", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(pass)) + ext,
        ).redirectErrorStream(true).start()
        // Fails setup if keytool runs past 60 s or exits non-zero.
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0)
        // Loads the generated file with the same password, giving an in-memory store that holds
        // the key pair under name.
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
    }

    /** As on a device: the keystore provider, and the backend's certificate trusted. */
    fun install() {
        // Java will not add a second provider under the same name, so any earlier one is removed
        // first; this lets install run before every test.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(DeviceKeyStoreProvider(deviceKeys))
        // Only the default socket factory changes; hostname verification still runs and relies on
        // the SAN entry above.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }

    /**
     * The backend receives the device certificate's public key, the counterpart of the private key
     * that the provider hands the app.
     */
    fun backend(principal: String) =
        KcBackendServer(tls, seed, token, device, principal, deviceKeys.getCertificate(alias).publicKey, 60_000L)

    /** The values the Dart side writes after sign-in. */
    fun signIn(context: Context, uid: String, api: String = "https://127.0.0.1:1", skewSeconds: Long = 0L) {
        // Keys carry the flutter. prefix that Flutter's shared_preferences plugin adds, since the
        // native side reads what Dart stored.
        val launch = JSONObject().put("v", 3).put("api", api).put("source", "king_mobile_api_primary_v3")
            .put("signing_seed", seed)
        // The session expires three days from now, in Unix seconds, so it stays valid for the
        // whole test.
        val bundle = JSONObject().put("schema", 1).put("state", "active").put("user_id", uid).put("token", token)
            .put("expires_at_unix", System.currentTimeMillis() / 1000L + 3 * 86_400L)
        // commit writes synchronously, so the values are in place when signIn returns.
        KcNativeAppSession.preferences(context).edit()
            .putString("flutter.kc_runtime_launch_lkg_v3", launch.toString())
            .putString("flutter.kc_app_session_bundle_v1", bundle.toString())
            .putString("flutter.kc_device_id", device)
            .putString("flutter.uid", uid)
            .putLong("flutter.kc_clock_skew_offset_v1", skewSeconds)
            .commit()
    }

    /** A campaign push's data as FCM carries it. */
    fun campaign(id: Long, tag: String = "kc_campaign_$id", expiresAt: Long = System.currentTimeMillis() / 1000L + 3600L) =
        mapOf(
            "gcm.n.title" to "New film", "gcm.n.body" to "Tonight", "gcm.n.tag" to tag,
            "gcm.n.android_channel_id" to "kc_movies_loud_v11", "google.message_id" to "0:$id%kc",
            "campaign_id" to "$id", "notification_display_sha256" to "a".repeat(64),
            "notification_display_signature" to "S".repeat(86), "notification_display_key_id" to "display-1",
            "notification_display_expires_at" to "$expiresAt",
        )

    /**
     * message_id and google.message_id both derive from messageId, so each call is a distinct
     * push.
     */
    fun chat(recipient: String, sender: String, messageId: Long, body: String = "hello") = mapOf(
        "kc_chat_recipient" to recipient, "type" to "new_message", "outbox_source_type" to "chat_message",
        "sender_id" to sender, "sender_name" to "Sam", "message_id" to "$messageId", "body" to body,
        "gcm.n.title" to "Sam", "gcm.n.body" to body, "google.message_id" to "0:chat$messageId",
    )

    /**
     * Every value goes in as a string extra, the form in which the tests deliver these pushes.
     */
    fun extras(data: Map<String, String>) = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }

    /**
     * Reads the receipt state JSON: missing preferences give {}, and a missing section gives an
     * empty array.
     */
    fun receiptRows(context: Context, section: String): JSONArray =
        JSONObject(context.getSharedPreferences("kc_notification_receipts_v1", 0).getString("state", "{}")!!)
            .optJSONArray(section) ?: JSONArray()

    /** Polls with the main looper idled, up to 10 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is wall-clock time, 10 s from the call.
        val end = System.currentTimeMillis() + 10_000L
        while (true) {
            // Idling first runs anything posted to the main thread before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Throws IllegalStateException naming what was awaited once the deadline has passed.
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(10)
        }
    }

    /** The parameters the system hands a job service for the job it booked. */
    fun jobParams(id: Int, extras: PersistableBundle): JobParameters {
        // JobParameters has no public constructor, so the one with the most parameters is taken
        // and filled by parameter type.
        val constructor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        var idGiven = false
        val args = constructor.parameterTypes.map { type ->
            when (type) {
                // Only the first int parameter gets the job id; any later ints get 0.
                Int::class.javaPrimitiveType -> if (idGiven) 0 else id.also { idGiven = true }
                Boolean::class.javaPrimitiveType -> false
                PersistableBundle::class.java -> extras
                Bundle::class.java -> Bundle()
                else -> null
            }
        }
        // Needed because the chosen constructor is not public.
        constructor.isAccessible = true
        return constructor.newInstance(*args.toTypedArray()) as JobParameters
    }

    /**
     * Registers a KeyStore service under the type AndroidKeyStore, so
     * KeyStore.getInstance("AndroidKeyStore") yields a DeviceKeyStore over keys.
     */
    private class DeviceKeyStoreProvider(keys: KeyStore) : Provider("AndroidKeyStore", "1.0", "device keystore") {
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", DeviceKeyStore::class.java.name, null, null) {
                // Overridden so the instance receives keys; the default path would construct the
                // class by name, and DeviceKeyStore has no such constructor.
                override fun newInstance(constructorParameter: Any?): Any = DeviceKeyStore(keys)
            })
        }
    }

    private class DeviceKeyStore(private val keys: KeyStore) : KeyStoreSpi() {
        /**
         * The caller's password is ignored in favour of the shared pass, so lookups made with a
         * null password still read the PKCS12 entry.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys.getKey(alias, pass)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = keys.getCertificateChain(alias)
        override fun engineGetCertificate(alias: String): Certificate? = keys.getCertificate(alias)
        override fun engineGetCreationDate(alias: String) = keys.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            keys.setKeyEntry(alias, key, pass, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            keys.setKeyEntry(alias, key, chain)
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = keys.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = keys.deleteEntry(alias)
        override fun engineAliases() = keys.aliases()
        override fun engineContainsAlias(alias: String) = keys.containsAlias(alias)
        override fun engineSize() = keys.size()
        override fun engineIsKeyEntry(alias: String) = keys.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = keys.isCertificateEntry(alias)
        override fun engineGetCertificateAlias(cert: Certificate): String? = keys.getCertificateAlias(cert)
        /**
         * Load and store do nothing, so loading with a null stream keeps the wrapped keys instead
         * of clearing them.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
