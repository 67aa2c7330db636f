package com.galrafen.kingcinema.app

/** Segments of a parsed HLS media playlist, with its init segment and total duration. */
internal data class KcHlsMedia(
    val segments: List<KcHlsSegment>,
    val initSegmentUrl: String?,
    val totalDurationMillis: Long,
)
