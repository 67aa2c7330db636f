/*
 * Holds the result of inspecting a downloaded media file's video and audio tracks. `acceptable` is
 * derived from the other fields, and `toMap` flattens everything into a string-keyed map.
 */
package com.galrafen.kingcinema.app

internal data class KcDownloadedMediaInspection(
    val readable: Boolean,
    val hasVideo: Boolean,
    val videoWidth: Int,
    val videoHeight: Int,
    val hasAudio: Boolean,
    val audioMimes: List<String>,
    val galleryCompatibleAudio: Boolean,
    val requiresAudio: Boolean,
    val durationMs: Long,
    val reason: String,
) {
    /**
     * Audio matters only when `requiresAudio` is set. For example, a readable file with video and
     * no audio is acceptable when `requiresAudio` is false.
     */
    val acceptable: Boolean
        get() = readable && hasVideo && (!requiresAudio || (hasAudio && galleryCompatibleAudio))

    /**
     * `acceptable` is computed at call time and included alongside the stored fields.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "readable" to readable,
        "hasVideo" to hasVideo,
        "videoWidth" to videoWidth,
        "videoHeight" to videoHeight,
        "hasAudio" to hasAudio,
        "audioMimes" to audioMimes,
        "galleryCompatibleAudio" to galleryCompatibleAudio,
        "requiresAudio" to requiresAudio,
        "durationMs" to durationMs,
        "acceptable" to acceptable,
        "reason" to reason,
    )
}
