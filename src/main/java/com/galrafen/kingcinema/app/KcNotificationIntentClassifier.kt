/*
 * Decides, from the string map of a notification intent, whether the notification asks for an
 * external route and which URL, if any, may be opened directly. Every public check starts with
 * inspect, which builds a list of layers: the raw data map, plus the decoded object when the
 * payload key holds JSON that the flat parser accepts. Lookups go through consistentValue, which
 * yields a value only when every non-empty reading of the given keys, across all layers, agrees,
 * so any conflict reads as absent. directExternalUrl handles messages with no descriptor evidence,
 * while directExternalUrlForTrustedFcmRouter requires the descriptor fields, hashes and expiry to
 * line up.
 */
package com.galrafen.kingcinema.app

import android.content.Intent
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Pattern

/**
 * Classifies notification intents and extracts external URLs from notification
 * data, including a flat JSON object nested under the `payload` key.
 */
object KcNotificationIntentClassifier {
    /**
     * Reserved key that dataForSignedDisplayCoordinator adds with value "1".
     * isDisplayDescriptorKey recognizes it too, so a map that is already marked still counts as
     * advertised.
     */
    const val displayDescriptorAdvertisedMarker =
        "__kc_notification_display_advertised_v1"

    /**
     * Route-type keys read on the legacy path. canonicalRouteType folds the values "external_url"
     * and "link" into "external".
     */
    private val legacyRouteTypeKeys = listOf("type", "notification_type", "route_type", "routeType")
    /**
     * Adds both spellings of route_kind, which inspect and the signed path also consult.
     */
    private val allRouteTypeKeys = legacyRouteTypeKeys + listOf("route_kind", "routeKind")
    /**
     * Any of these keys may carry the target URL. If two keys or two layers hold different values,
     * consistentValue returns null and no URL is chosen.
     */
    private val externalUrlKeys = listOf(
        "external_url",
        "externalUrl",
        "url",
        "link",
        "route_url",
        "target_url",
        "action_url",
        "click_url",
    )
    /**
     * Intent actions that count as a tap without looking at the data map.
     */
    private val localTapActions = setOf(
        "SELECT_NOTIFICATION",
        "SELECT_FOREGROUND_NOTIFICATION_ACTION",
        "FLUTTER_NOTIFICATION_CLICK",
    )
    private const val trustedDisplayKeyId = ""
    private const val trustedDisplayHost =
        ""
    private const val maxExternalUrlBytes = 2048
    /**
     * A payload longer than this in chars or UTF-8 bytes is not parsed and is flagged as invalid
     * nested JSON.
     */
    private const val maxNestedPayloadBytes = 16 * 1024

    /**
     * Result of the flat parser: the decoded non-null values, and whether any key or string value
     * mentioned a descriptor name.
     */
    data class ParsedNestedPayload(
        val values: Map<String, String>,
        val displayDescriptorAdvertised: Boolean,
    )

    /**
     * layers always holds the top-level data first, followed by the decoded payload when parsing
     * succeeded.
     */
    data class Inspection(
        val layers: List<Map<String, String>>,
        /** Recognized alias/freeform descriptor evidence, including malformed envelopes. */
        val displayDescriptorAdvertised: Boolean,
        val externalClaimed: Boolean,
        val nestedJsonInvalid: Boolean,
    )

    /**
     * Also true when the nested JSON is invalid, so an unparseable payload is handled as an
     * external claim rather than ignored.
     */
    fun claimsExternalRoute(data: Map<String, String>): Boolean =
        inspect(data).externalClaimed

    /** Mark descriptor evidence through an exact reserved key without changing app data. */
    fun dataForSignedDisplayCoordinator(data: Map<String, String>): Map<String, String> {
        // Returns the same map instance when there is no evidence. Otherwise it returns an
        // order-preserving copy with the marker added.
        if (!inspect(data).displayDescriptorAdvertised) return data
        return LinkedHashMap(data).apply {
            this[displayDescriptorAdvertisedMarker] = "1"
        }
    }

    /**
     * Legacy external URL, used only when no display descriptor is advertised and
     * the nested JSON is valid. Conflicting, blank or invalid external values
     * yield an empty string instead of selecting a precedence.
     */
    fun directExternalUrl(data: Map<String, String>): String {
        val plan = inspect(data)
        // Any descriptor evidence, even from malformed envelopes, hands the message to the signed
        // path, so this path yields nothing.
        if (plan.nestedJsonInvalid || plan.displayDescriptorAdvertised) return ""
        // Aliases are folded before comparison. Type "link" in data and "external" in the payload
        // agree, but "link" versus "promo" gives null and therefore an empty result.
        val requestedType = consistentRouteType(plan.layers, legacyRouteTypeKeys)
            ?: return ""
        if (requestedType != "external") return ""

        // The URL must be the single agreed value across all URL keys and layers before its form
        // is checked.
        val rawUrl = consistentValue(plan.layers, externalUrlKeys) ?: return ""
        return rawUrl.takeIf(::validLegacyExternalUrl).orEmpty()
    }

    /**
     * Returns the signed external URL of a Flutter notification click only when the
     * FCM message id, route fields, route id hash, descriptor metadata, key id,
     * campaign, expiry and descriptor URL all agree; otherwise an empty string.
     */
    fun directExternalUrlForTrustedFcmRouter(
        action: String?,
        data: Map<String, String>,
        nowEpochSeconds: Long,
    ): String {
        // Only the Flutter click action qualifies. A null action or a local tap action returns an
        // empty string.
        if (action != "FLUTTER_NOTIFICATION_CLICK") return ""
        if (nowEpochSeconds < 0) return ""

        val plan = inspect(data)
        // Unlike the legacy path, descriptor evidence is required here, and invalid nested JSON
        // still rejects.
        if (plan.nestedJsonInvalid || !plan.displayDescriptorAdvertised) return ""

        // The FCM message id must be consistent across layers and pass validFcmMessageId. Only its
        // presence and form matter.
        consistentValue(
            plan.layers,
            listOf("google.message_id", "gcm.message_id"),
        )?.takeIf(::validFcmMessageId) ?: return ""

        // route_kind and route_type are each compared after lowercasing only, with no alias
        // folding, so "link" fails here even though it folds to external below.
        val routeKind = consistentExactLowercase(plan.layers, listOf("route_kind", "routeKind"))
        if (routeKind != "external") return ""
        val legacyRouteType = consistentExactLowercase(plan.layers, listOf("route_type", "routeType"))
        if (legacyRouteType != "external") return ""
        // The combined check over all route keys folds aliases, so every route field must resolve
        // to external.
        val requestedType = consistentRouteType(plan.layers, allRouteTypeKeys)
        if (requestedType != "external") return ""

        val rawUrl = consistentValue(plan.layers, externalUrlKeys)
            ?.takeIf(::validSignedExternalUrl)
            ?: return ""
        // Binds route_id to the exact URL: it must equal the SHA-256 hex of a newline-joined
        // string of the version tag, "external" and the raw URL.
        requiredCanonical(plan.layers, "route_id", Regex(""))
            ?.takeIf {
                it == sha256Hex("KC-NOTIFICATION-DISPLAY-ROUTE-V1\nexternal\n$rawUrl")
            }
            ?: return ""

        val descriptorSha256 = requiredCanonical(
            plan.layers,
            "notification_display_sha256",
            Regex(""),
        ) ?: return ""
        // The signature must be present and well formed, but its value is not otherwise used here.
        if (requiredCanonical(
                plan.layers,
                "notification_display_signature",
                Regex(""),
            ) == null
        ) return ""
        val keyId = requiredCanonical(
            plan.layers,
            "notification_display_key_id",
            Regex(""),
        ) ?: return ""
        // The key id must equal the configured constant exactly.
        if (keyId != trustedDisplayKeyId) return ""
        val campaignId = canonicalPositiveLong(plan.layers, "campaign_id")
            ?: return ""
        val expiresAt = canonicalPositiveLong(
            plan.layers,
            "notification_display_expires_at",
        ) ?: return ""
        // Expiry must lie strictly in the future. With expiresAt 1000 and now 1000, the result is
        // empty.
        if (expiresAt <= nowEpochSeconds) return ""

        // The descriptor URL must embed this campaign id and descriptor hash in its path.
        consistentValue(plan.layers, listOf("notification_display_url"))
            ?.takeIf { validDescriptorUrl(it, campaignId, descriptorSha256) }
            ?: return ""
        // Each optional field passes when absent. If present, it must be consistent and equal the
        // expected literal exactly, case included.
        if (!optionalMetadataMatches(plan.layers, "notification_schema", "3")) return ""
        if (!optionalMetadataMatches(
                plan.layers,
                "delivery_strategy",
                "fast_topic_v3",
            )
        ) return ""
        if (!optionalMetadataMatches(
                plan.layers,
                "delivery_contract",
                "all_users_compatible_topic_v3",
            )
        ) return ""
        if (!optionalMetadataMatches(
                plan.layers,
                "click_action",
                "FLUTTER_NOTIFICATION_CLICK",
            )
        ) return ""

        return rawUrl
    }

    fun isNotificationTap(action: String?, data: Map<String, String>): Boolean {
        // An explicit VIEW intent is never a tap, even when FCM keys are present.
        if (action == Intent.ACTION_VIEW) return false
        // clean() maps null, blank or literal "null" to an empty string, so a null action simply
        // misses the set.
        if (action.clean() in localTapActions) return true
        if (data.containsKey("FLUTTER_NOTIFICATION_CLICK")) return true
        if (value(data, listOf("google.message_id", "gcm.message_id")).isNotEmpty()) return true
        // Keys with the google.c.a. prefix alone are enough to count as a tap.
        return data.isNotEmpty() && data.keys.any { it.startsWith("google.c.a.") }
    }

    private fun canonicalRouteType(raw: String): String {
        // For example, " LINK " becomes "external". Unknown values pass through trimmed and
        // lowercased.
        val normalized = raw.clean().lowercase(Locale.ROOT)
        return when (normalized) {
            "external", "external_url", "link" -> "external"
            else -> normalized
        }
    }

    /**
     * Returns null for a conflict, a pattern mismatch, Long overflow (toLongOrNull) or a value of
     * zero or below.
     */
    private fun canonicalPositiveLong(layers: List<Map<String, String>>, key: String): Long? {
        val raw = consistentValue(layers, listOf(key)) ?: return null
        if (!Regex("").matches(raw)) return null
        return raw.toLongOrNull()?.takeIf { it > 0 }
    }

    private fun consistentRouteType(layers: List<Map<String, String>>, keys: List<String>): String? =
        consistentValue(layers, keys, ::canonicalRouteType)?.let(::canonicalRouteType)

    private fun consistentExactLowercase(layers: List<Map<String, String>>, keys: List<String>): String? =
        consistentValue(layers, keys, String::lowercase)?.lowercase(Locale.ROOT)

    private fun requiredCanonical(
        layers: List<Map<String, String>>,
        key: String,
        pattern: Regex,
    ): String? =
        consistentValue(layers, listOf(key))?.takeIf(pattern::matches)

    /** Optional is acceptable only when absent; substitution or invalid form is not. */
    private fun optionalMetadataMatches(
        layers: List<Map<String, String>>,
        key: String,
        expected: String,
    ): Boolean {
        // clean() treats a literal "null" as absent, so such a field passes as missing.
        if (layers.none { it[key].clean().isNotEmpty() }) return true
        // Differing values across layers make consistentValue null, which never equals expected.
        return consistentValue(layers, listOf(key)) == expected
    }

    private fun validDescriptorUrl(raw: String, campaignId: Long, sha256: String): Boolean {
        return try {
            // A malformed string makes the URI constructor throw, and the catch turns that into
            // false.
            val uri = URI(raw)
            val authority = uri.rawAuthority ?: return false
            val path = uri.rawPath.orEmpty()
            val pathPattern = Regex(
                "^/notification-display/v1/campaigns/c([1-9][0-9]{0,18})-([a-f0-9]{64})\\.json$",
            )
            // Captures the campaign id (1 to 19 digits, no leading zero) and a 64-char lowercase
            // hex hash.
            val match = pathPattern.matchEntire(path) ?: return false
            // Port -1 means no explicit port. Comparing toASCIIString with the input rejects any
            // string that URI would re-encode, such as one with non-ASCII characters.
            uri.scheme == "https" &&
                authority == trustedDisplayHost &&
                uri.userInfo == null &&
                uri.port == -1 &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.toASCIIString() == raw &&
                match.groupValues[1].toLongOrNull() == campaignId &&
                match.groupValues[2] == sha256
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Character codes 33..126 exclude spaces and control characters.
     */
    private fun validFcmMessageId(raw: String): Boolean =
        raw.length in 1..512 &&
            raw == raw.trim() &&
            raw.all { it.code in 33..126 }

    /** Accepts an http or https URI with a host, up to the external URL byte limit. */
    private fun validLegacyExternalUrl(raw: String): Boolean {
        // The byte limit is checked before any parsing.
        if (raw.toByteArray(Charsets.UTF_8).size > maxExternalUrlBytes) return false
        return try {
            val uri = URI(raw)
            // Only the presence of a host and an http or https scheme, in any case, are checked.
            !uri.host.isNullOrEmpty() &&
                uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https")
        } catch (_: Throwable) {
            false
        }
    }

    private fun validSignedExternalUrl(raw: String): Boolean {
        // Cheap textual checks run before URI parsing: no surrounding whitespace, a byte cap,
        // printable ASCII only, a lowercase https prefix, and no backslash or fragment sign.
        if (raw.isEmpty() || raw != raw.trim()) return false
        if (raw.toByteArray(Charsets.UTF_8).size > maxExternalUrlBytes) return false
        if (!raw.all { it.code in 33..126 }) return false
        if (!raw.startsWith("https://")) return false
        if (raw.contains('\\') || raw.contains('#')) return false
        return try {
            val uri = URI(raw)
            val authority = uri.rawAuthority ?: return false
            val path = uri.rawPath.orEmpty()
            val query = uri.rawQuery.orEmpty()
            val authorityPattern = Pattern.compile("")
            val pathPattern = Pattern.compile("")
            val queryPattern = Pattern.compile("")

            uri.scheme == "https" &&
                uri.host.orEmpty().isNotEmpty() &&
                authorityPattern.matcher(authority).matches() &&
                uri.userInfo == null &&
                uri.port == -1 &&
                !authority.contains(':') &&
                uri.rawFragment == null &&
                pathPattern.matcher(path).matches() &&
                queryPattern.matcher(query).matches() &&
                uri.toASCIIString() == raw
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Masking each byte with 0xff makes it format as unsigned 0..255 rather than as a negative
     * value.
     */
    private fun sha256Hex(raw: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it.toInt() and 0xff) }

    private fun inspect(data: Map<String, String>): Inspection {
        // The top-level data is always the first layer.
        val layers = mutableListOf<Map<String, String>>(data)
        var nestedJsonInvalid = false
        var displayDescriptorAdvertised = this.displayDescriptorAdvertised(data)
        val rawPayload = data["payload"]?.trim().orEmpty()
        // Only a trimmed payload starting with "{" or "[" is treated as JSON. An array fails,
        // because the parser expects "{", so it is flagged invalid.
        if (rawPayload.startsWith("{") || rawPayload.startsWith("[")) {
            // The char-length test is a quick reject: the UTF-8 byte count is never below the
            // UTF-16 length.
            val parsed = if (rawPayload.length > maxNestedPayloadBytes ||
                rawPayload.toByteArray(Charsets.UTF_8).size > maxNestedPayloadBytes
            ) {
                null
            } else {
                KcFlatNotificationJsonParser(rawPayload).parse()
            }
            if (parsed == null) {
                nestedJsonInvalid = true
            } else {
                layers += parsed.values
                displayDescriptorAdvertised =
                    displayDescriptorAdvertised || parsed.displayDescriptorAdvertised
            }
        }
        // Looser than consistentValue: any layer naming external on any route key counts, even
        // when other layers disagree.
        val external = layers.any { layer ->
            allRouteTypeKeys.any { key -> canonicalRouteType(layer[key].orEmpty()) == "external" }
        }
        // Non-empty URL keys count as an external claim only when descriptor evidence exists.
        val anyExternalUrl = displayDescriptorAdvertised && layers.any { layer ->
            externalUrlKeys.any { key -> layer[key].clean().isNotEmpty() }
        }
        return Inspection(
            layers = layers,
            displayDescriptorAdvertised = displayDescriptorAdvertised,
            externalClaimed = nestedJsonInvalid || external || anyExternalUrl,
            nestedJsonInvalid = nestedJsonInvalid,
        )
    }

    /**
     * Keys with a descriptor prefix or the marker count, as does any value containing a quoted
     * descriptor name, for example a JSON string holding "notification_display_url". Matching
     * ignores case.
     */
    fun displayDescriptorAdvertised(data: Map<String, String>): Boolean =
        data.keys.any(::isDisplayDescriptorKey) ||
            data.values.any { value ->
                val lower = value.lowercase(Locale.ROOT)
                lower.contains("\"notification_display_") ||
                    lower.contains("\"notificationdisplay")
            }

    private fun isDisplayDescriptorKey(raw: String): Boolean {
        val lower = raw.trim().lowercase(Locale.ROOT)
        return lower.startsWith("notification_display_") ||
            lower.startsWith("notificationdisplay") ||
            lower == displayDescriptorAdvertisedMarker
    }

    /**
     * Strict, bounded decoder for one flat JSON object of string and scalar values;
     * nested values and malformed tokens make [parse] return null.
     */
    class KcFlatNotificationJsonParser(private val source: String) {
        /**
         * The cursor is never reset, so each instance is good for a single parse call.
         */
        private var index = 0
        private var displayAdvertised = false
        /**
         * Counts object members. A 257th member aborts the parse.
         */
        private var entries = 0

        fun parse(): ParsedNestedPayload? = try {
            skipWhitespace()
            expect('{')
            val values = linkedMapOf<String, String>()
            // Tracks every key, including those whose value is null and so never reach values. Any
            // duplicate fails the whole payload.
            val rawKeys = HashSet<String>()
            skipWhitespace()
            if (!take('}')) {
                while (true) {
                    entries += 1
                    if (entries > 256) fail()
                    val key = parseString()
                    if (!rawKeys.add(key)) fail()
                    if (KcNotificationIntentClassifier.isDisplayDescriptorKey(key)) {
                        displayAdvertised = true
                    }
                    skipWhitespace()
                    expect(':')
                    skipWhitespace()
                    // A JSON null yields no entry, so the key stays absent for the lookups.
                    parseScalar()?.let { values[key] = it }
                    skipWhitespace()
                    if (take('}')) break
                    expect(',')
                    skipWhitespace()
                }
            }
            skipWhitespace()
            // Any trailing text after the closing brace rejects the payload.
            if (index != source.length) fail()
            ParsedNestedPayload(
                values,
                displayAdvertised,
            )
        } catch (_: ParseFailure) {
            null
        }

        private fun parseScalar(): String? {
            if (index >= source.length) fail()
            return when (val current = source[index]) {
                '"' -> parseString().also { value ->
                    val lower = value.lowercase(Locale.ROOT)
                    // String values that mention descriptor names also count as evidence.
                    if (lower.contains("notification_display_") ||
                        lower.contains("notificationdisplay")
                    ) displayAdvertised = true
                }
                'n' -> parseLiteral("null", null)
                't' -> parseLiteral("true", "true")
                'f' -> parseLiteral("false", "false")
                '-', in '0'..'9' -> parseNumber()
                else -> fail()
            }
        }

        private fun parseString(): String {
            expect('"')
            val output = StringBuilder()
            while (index < source.length) {
                when (val current = source[index++]) {
                    '"' -> return output.toString()
                    '\\' -> {
                        if (index >= source.length) fail()
                        when (val escaped = source[index++]) {
                            '"', '\\', '/' -> output.append(escaped)
                            'b' -> output.append('\b')
                            'f' -> output.append('\u000c')
                            'n' -> output.append('\n')
                            'r' -> output.append('\r')
                            't' -> output.append('\t')
                            'u' -> {
                                if (index + 4 > source.length) fail()
                                val code = source.substring(index, index + 4).toIntOrNull(16)
                                    ?: fail()
                                output.append(code.toChar())
                                index += 4
                            }
                            else -> fail()
                        }
                    }
                    in '\u0000'..'\u001f' -> fail()
                    else -> output.append(current)
                }
                // Checked after each char, so decoded strings are capped at 4096 chars.
                if (output.length > 4096) fail()
            }
            // Running out of input before a closing quote fails.
            fail()
        }

        private fun parseLiteral(literal: String, value: String?): String? {
            if (!source.startsWith(literal, index)) fail()
            index += literal.length
            return value
        }

        private fun parseNumber(): String {
            val startIndex = index
            // A lone "-" at the end of the input fails.
            if (take('-') && index >= source.length) fail()
            // "0" alone is allowed, but "01" fails. Other integers must start with 1-9.
            if (!take('0')) {
                if (index >= source.length || source[index] !in '1'..'9') fail()
                while (index < source.length && source[index].isDigit()) index += 1
            } else if (index < source.length && source[index].isDigit()) {
                fail()
            }
            if (take('.')) {
                if (index >= source.length || !source[index].isDigit()) fail()
                while (index < source.length && source[index].isDigit()) index += 1
            }
            if (index < source.length && source[index] in charArrayOf()) {
                index += 1
                if (index < source.length && source[index] in charArrayOf()) index += 1
                if (index >= source.length || !source[index].isDigit()) fail()
                while (index < source.length && source[index].isDigit()) index += 1
            }
            return source.substring(startIndex, index)
        }

        private fun skipWhitespace() {
            while (index < source.length && source[index] in charArrayOf()) index += 1
        }

        private fun take(expected: Char): Boolean {
            if (index < source.length && source[index] == expected) {
                index += 1
                return true
            }
            return false
        }

        private fun expect(expected: Char) {
            if (!take(expected)) fail()
        }

        /**
         * Returning Nothing lets fail() appear in expressions such as the ?: fallback for the hex
         * parse.
         */
        private fun fail(): Nothing = throw ParseFailure()

        class ParseFailure : RuntimeException()
    }

    /** Preserve substantive spelling; only absent or explicit null is empty. */
    private fun String?.clean(): String {
        // For example, " NULL " becomes "" and " abc " becomes "abc". Case and inner spelling are
        // otherwise kept.
        val raw = this?.trim().orEmpty()
        return if (raw.lowercase(Locale.ROOT) == "null") "" else raw
    }

    /**
     * Reads only the given map and takes the first non-empty key in list order, without any
     * consistency check.
     */
    private fun value(data: Map<String, String>, keys: List<String>): String =
        keys.map { data[it].clean() }.firstOrNull { it.isNotEmpty() }.orEmpty()

    private fun consistentValue(
        layers: List<Map<String, String>>,
        keys: List<String>,
        normalize: (String) -> String = { it },
    ): String? {
        val values = linkedMapOf<String, String>()
        for (layer in layers) {
            for (key in keys) {
                val raw = layer[key].clean()
                if (raw.isEmpty()) continue
                // Keyed by normalized form. putIfAbsent keeps the first raw spelling seen for each
                // form.
                values.putIfAbsent(normalize(raw), raw)
            }
        }
        return values.values.singleOrNull()
    }
}
