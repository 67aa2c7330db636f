/*
 * Adds a toMap extension to Cast MediaMetadata that visits each key in the metadata's key set.
 */
package com.norvozo.google_cast.extensions

import com.google.android.gms.cast.MediaMetadata

fun MediaMetadata.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()

    this.keySet().forEach { key ->
        result[key] = when (MediaMetadata.getTypeForKey(key)) {
            MediaMetadata.TYPE_STRING -> getString(key)
            MediaMetadata.TYPE_INT -> getInt(key)
            else -> null
        }
    }
    return result
}
