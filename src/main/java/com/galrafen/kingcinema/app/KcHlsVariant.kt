/*
 * Immutable record describing one HLS variant stream and its properties.
 */
package com.galrafen.kingcinema.app

internal data class KcHlsVariant(
    val url: String,
    val bandwidth: Int,
    val height: Int?,
    val requiresExternalAudio: Boolean,
)
