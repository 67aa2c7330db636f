/*
 * Builds a per-app device fingerprint. The Android ID is trimmed and lowercased, must be 8 to 32
 * hex digits, and is hashed with SHA-256 together with a non-blank package name under a fixed
 * versioned prefix. The result is 64 lowercase hex characters, and any rejected input returns an
 * empty string. Because the package name is hashed in, one device yields a different value for
 * each package.
 */
package com.galrafen.kingcinema.app

import java.security.MessageDigest
import java.util.Locale

internal object KcDeviceScopeIdentity {
    // A missing, all-zero or factory-colliding Android ID yields an empty
    // fingerprint instead of a shared device identity.
    private const val collidingAndroidId =
        "9774d56d682e549c"

    fun fingerprint(
        packageName: String,
        androidId: String?
    ): String {
        val normalizedId =
            androidId.orEmpty()
                .trim()
                .lowercase(Locale.ROOT)

        if (
            packageName.isBlank() ||
            !normalizedId.matches(
                Regex("[a-f0-9]{8,32}")
            ) ||
            normalizedId.all { it == '0' } ||
            normalizedId == collidingAndroidId
        ) {
            return ""
        }

        return MessageDigest
            .getInstance("SHA-256")
            .digest(
                (
                    "king-cinema:android-app-scope:v2|" +
                        "$packageName|$normalizedId"
                    )
                    .toByteArray(
                        Charsets.UTF_8
                    )
            )
            .joinToString(
                separator = ""
            ) { byte ->
                "%02x".format(
                    Locale.ROOT,
                    byte.toInt() and 0xff
                )
            }
    }
}
