/*
 * Builds the media DataSource.Factory for one playback request, choosing the transport from X-KC-
 * control headers. The device_playback profile yields an OkHttp client locked to a validated root
 * origin, with optional address-family DNS filtering, no proxy, and redirects handled by
 * RedirectInspectingInterceptor. Any other profile uses DefaultHttpDataSource with
 * profile-dependent read timeouts and optional top-path rewrites through ResolvingDataSource. Both
 * paths pass their factory and the full header map to applyDirectorSeed, and bad control values
 * throw before any factory is returned.
 */
package app.media.proxy

import android.net.Uri
import android.util.Base64
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Proxy
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

@UnstableApi
object DataSourceFactories {
    @JvmStatic
    @Throws(JSONException::class)
    fun createFactory(
        userAgent: String,
        headers: HashMap<String, String>,
        usePreCache: Boolean,
    ): DataSource.Factory {
        // The profile header name matches in any case, but its value must be exactly
        // device_playback; any other value falls through to the default HTTP path.
        if (headers.entries.any {
                it.key.equals("X-KC-Transport-Profile", ignoreCase = true) && it.value == "device_playback"
            }
        ) {
            val originPolicy = HttpSafety.passthroughHeaders
            var device: String? = null
            var family = ""
            // The origin and address-family values are captured, other headers starting with x-kc-
            // in any case are dropped, and the rest become default request properties in their
            // original order.
            val headerMap = linkedMapOf<String, String>().also { mapped ->
                headers.forEach { (key, value) ->
                    when {
                        key.equals("X-KC-Device-Playback-Origin", true) -> device = value
                        key.equals("X-KC-Device-Playback-Address-Family", true) -> family = value
                        !key.lowercase().startsWith("x-kc-") -> mapped[key] = value
                    }
                }
            }
            val origin = device ?: throw IllegalArgumentException("device_playback_origin_required")
            val target = try {
                origin.toHttpUrl()
            } catch (e: IllegalArgumentException) {
                throw IllegalArgumentException("device_playback_origin_invalid")
            }
            if (!HttpSafety.isSafeUrl(target, true) || target.encodedPath != "/" ||
                target.query != null || target.fragment != null
            ) throw IllegalArgumentException("device_playback_origin_invalid")
            val dns = Dns.SYSTEM
            // An empty family keeps every resolved address, ipv4 or ipv6 filters the system lookup
            // result, and any other value fails before a client is built.
            val familyDns = when (family) {
                "", "ipv4", "ipv6" -> object : Dns {
                    // Keeps only the addresses of the requested family
                    override fun lookup(hostname: String): List<InetAddress> {
                        val addresses = dns.lookup(hostname)
                        return when (family) {
                            "ipv4" -> addresses.filter { it is Inet4Address }
                            "ipv6" -> addresses.filter { it is Inet6Address }
                            else -> addresses
                        }
                    }
                }
                else -> throw IllegalArgumentException("device_playback_family_invalid")
            }
            // These are new counters per call; errorState goes to both the event logger and the
            // interceptor, so the two draw on one count.
            val observations = AtomicInteger()
            val redirectState = AtomicInteger()
            val errorState = AtomicInteger()
            // Automatic redirects and retries are off because the interceptor follows and checks
            // each hop itself; at most two idle connections are kept for 30 seconds.
            val client = OkHttpClient.Builder().dns(familyDns).proxy(Proxy.NO_PROXY)
                .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                .connectionPool(ConnectionPool(2, 30, TimeUnit.SECONDS)).connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .eventListener(NetworkEventLogger(observations, errorState))
                .addInterceptor(RedirectInspectingInterceptor(target, redirectState, errorState))
                .build()
            return applyDirectorSeed(OkHttpDataSource.Factory(client).setDefaultRequestProperties(headerMap), headers)
        }
        val firstPartyRelay = headers.entries.any {
            it.key.equals("X-KC-Transport-Profile", ignoreCase = true) &&
                it.value.equals("first_party_relay", ignoreCase = true)
        }
        // Read timeout: relay takes precedence at 15 s, then pre-cache at 18 s, else 8 s, so relay
        // with usePreCache true still gets 15 s.
        val defaultHttpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(if (firstPartyRelay) 15_000 else if (usePreCache) 18_000 else 8_000)

        val filteredHeaders = if (headers.isNotEmpty()) {
            headers.filterNot { (key, _) ->
                key.equals("X-KC-Transport-Profile", ignoreCase = true) ||
                    key.equals("X-KC-Device-Playback-Origin", ignoreCase = true) ||
                    key.equals("X-KC-Top-Path-Rewrites", ignoreCase = true) ||
                    key.equals("X-KC-Director-Seed", ignoreCase = true)
            }
        } else emptyMap()

        if (filteredHeaders.isNotEmpty()) defaultHttpDataSourceFactory.setDefaultRequestProperties(filteredHeaders)
        var topPathRewrites = emptyMap<String, String>()
        val topPathRewritesHeader = headers.entries.firstOrNull {
            it.key.equals("X-KC-Top-Path-Rewrites", ignoreCase = true)
        }?.value

        if (topPathRewritesHeader != null) {
            // The header is URL-safe Base64 of a JSON object of string values, limited to 2048
            // encoded characters; malformed Base64 or JSON throws out of this method.
            if (topPathRewritesHeader.length > 2048) throw IllegalArgumentException("invalid_top_path_rewrites")
            val raw = String(
                Base64.decode(topPathRewritesHeader, Base64.URL_SAFE),
            )
            val json = JSONObject(raw)
            topPathRewrites = buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = json.get(key)
                    // A number or nested object as a value rejects the whole map instead of being
                    // converted.
                    if (value !is String) throw IllegalArgumentException("invalid_top_path_rewrite")
                    put(key, value)
                }
            }
            TopPathRewriteValidator.validateTopPathRewrites(topPathRewrites)
        }

        val inner = if (topPathRewrites.isEmpty()) {
            defaultHttpDataSourceFactory
        } else {
            // The resolver runs on each DataSpec before it is opened, so every request through
            // this factory is rewritten alike; non-HTTP URIs pass through unchanged.
            ResolvingDataSource.Factory(defaultHttpDataSourceFactory) { dataSpec ->
                val scheme = dataSpec.uri.scheme ?: return@Factory dataSpec
                if (scheme != "http" && scheme != "https") return@Factory dataSpec
                // Only the top path segment is rewritten; deeper segments and the query stay.
                val original = dataSpec.uri.encodedPath.orEmpty()
                // Entries apply in map order, each to the previous result; with {cdn: edge},
                // /cdn/v1/a.ts becomes /edge/v1/a.ts, while /cdn without a trailing slash stays.
                val rewritten = topPathRewrites.entries.fold(original) { path, (from, to) ->
                    if (path.startsWith("/$from/")) "/$to/" + path.removePrefix("/$from/") else path
                }
                if (rewritten == original) dataSpec
                else dataSpec.withUri(dataSpec.uri.buildUpon().encodedPath(rewritten).build())
            }
        }

        return applyDirectorSeed(inner, headers)
    }

    @JvmStatic
    fun isHttpUri(uri: Uri?): Boolean {
        // Scheme comparison is exact, so only lowercase http and https count.
        if (uri == null || uri.scheme == null) return false
        val scheme = uri.scheme
        return scheme == "http" || scheme == "https"
    }
}
