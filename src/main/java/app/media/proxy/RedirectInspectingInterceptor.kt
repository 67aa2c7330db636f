/*
 * Follows HTTP redirects by hand for the device playback client, rebuilding each request with
 * HttpSafety.buildRedirectRequest against the expected origin. Each response may produce one log
 * line of flags and coarse categories, with no URLs or header values, and a non-redirect response
 * is returned as is. A redirect is resolved against the URL just sent and either followed or
 * rejected with an IOException, after at most five followed hops. Both caller-supplied counters
 * only gate logging.
 */
package app.media.proxy

import android.util.Log
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

class RedirectInspectingInterceptor(
    val expectedOrigin: HttpUrl,
    val inspectFlags: AtomicInteger,
    val redirectFlags: AtomicInteger,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = HttpSafety.buildRedirectRequest(chain.request(), expectedOrigin)
        var redirects = 0
        // HTTP redirect targets are allowed only when the expected origin is itself HTTP.
        val allowHttp = expectedOrigin.scheme == "http"
        while (true) {
            val sent = request.headers
            val sentUrl = request.url
            val response = chain.proceed(request)
            val status = response.code
            // The shared requestCounter is consulted only after this interceptor's own counter,
            // limit 12, succeeds, because && short-circuits.
            val canInspect = HttpSafety.tryIncrementBelow(inspectFlags, 12) &&
                HttpSafety.tryIncrementBelow(HttpSafety.requestCounter, 64)
            if (canInspect) {
                val classified = if (status == 403) {
                    try {
                        // peekBody buffers a copy, so the body still reaches the player; only 403
                        // bodies are read, and a read failure degrades to not_inspected.
                        HttpSafety.classifyForbidden(response.peekBody(Long.MAX_VALUE).string())
                    } catch (e: IOException) {
                        "not_inspected"
                    } catch (e: RuntimeException) {
                        "not_inspected"
                    }
                } else {
                    "not_inspected"
                }
                // Only known classifications are logged
                val body = if (listOf(
                        "not_inspected", "https_required", "cloudflare_challenge",
                        "token_expired", "forbidden_other",
                    ).contains(classified)
                ) classified else "not_inspected"
                val same = sentUrl.scheme == expectedOrigin.scheme && sentUrl.host == expectedOrigin.host &&
                    sentUrl.port == expectedOrigin.port
                val contentType = response.header("Content-Type")?.lowercase(Locale.ROOT).orEmpty()
                Log.i(
                    "KC_DEVICE_MEDIA_RESPONSE",
                    "hop=" + minOf(5, maxOf(0, redirects)) +
                        " status=" + (if (status in 100..599) status else 0) +
                        " scheme=" + (if (sentUrl.isHttps) "https" else "http") +
                        " same_origin=" + (if (same) 1 else 0) +
                        " sent_origin=" + (if (sent["Origin"] == null) 0 else 1) +
                        " sent_referer=" + (if (sent["Referer"] == null) 0 else 1) +
                        " sent_ua=" + (if (sent["User-Agent"] == null) 0 else 1) +
                        " sent_cookie=" + (if (sent["Cookie"] == null) 0 else 1) +
                        " sent_auth=" + (if (sent["Authorization"] == null) 0 else 1) +
                        " content=" + when {
                            contentType.startsWith("text/html") || contentType.startsWith("application/xhtml") -> "html"
                            contentType.startsWith("application/json") || contentType.contains("+json") -> "json"
                            contentType.startsWith("video/") || contentType.startsWith("audio/") ||
                                contentType.contains("mpegurl") -> "media"
                            else -> "other"
                        } +
                        " cf_challenge=" + (if (response.header("cf-mitigated").equals("challenge", true)) 1 else 0) +
                        " cf_ray=" + (if (response.header("cf-ray") == null) 0 else 1) +
                        " body=$body"
                )
            }
            // Only these five codes are redirects; 304 and all other statuses go back to the
            // caller unchanged.
            if (status != 301 && status != 302 && status != 303 && status != 307 && status != 308) {
                return response
            }
            val location = response.header("Location")?.let { value ->
                sentUrl.resolve(value)
            }
            // The redirect body is closed before the next hop so its connection is released.
            response.close()
            // With redirects at 5 the sixth redirect response is rejected, as is an https-to-http
            // step even when HTTP is otherwise allowed.
            val rejected = redirects >= 5 ||
                !HttpSafety.isSafeUrl(location, allowHttp) ||
                (sentUrl.scheme == "https" && location?.scheme == "http")
            if (rejected) {
                if (HttpSafety.tryIncrementBelow(redirectFlags, 4) &&
                    HttpSafety.tryIncrementBelow(HttpSafety.errorCounter, 32)
                ) {
                    // Reasons are checked in this order, so a hop over the limit reports
                    // redirect_limit even if its target is also bad.
                    Log.i("KC_DEVICE_MEDIA_ERROR", "phase=redirect reason=" + when {
                        redirects >= 5 -> "redirect_limit"
                        location == null -> "redirect_missing"
                        sentUrl.scheme == "https" && location.scheme == "http" -> "redirect_downgrade"
                        !HttpSafety.isSafeUrl(location, allowHttp) -> "redirect_target_policy"
                        else -> "redirect_policy"
                    })
                }
                throw IOException("device_playback_redirect_rejected")
            }
            request = HttpSafety.buildRedirectRequest(
                request.newBuilder().url(location as HttpUrl).build(),
                expectedOrigin,
            )
            redirects++
        }
    }
}
