/*
 * Immutable record of one HLS media segment and its optional key.
 */
package com.galrafen.kingcinema.app

internal data class KcHlsSegment(
    val url: String,
    val durationMillis: Long,
    val sequence: Int,
    val key: KcHlsKey?,
)
