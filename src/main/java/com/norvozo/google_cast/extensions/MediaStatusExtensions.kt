/*
 * Flattens a Cast MediaStatus into a string-keyed map of plain values, one entry per status field,
 * so code that reads only simple maps and lists can consume it.
 */
package com.norvozo.google_cast.extensions

import com.google.android.gms.cast.MediaStatus

fun MediaStatus.toMap(): MutableMap<String, Any?> {

    // mediaInfo becomes its toString text and liveSeekableRange becomes a nested
    // start/end/isMovingWindow/isLiveDone map; when either is absent, its key is still present
    // with a null value.
    return mutableMapOf<String, Any?>(
        "activeTrackIds" to this.activeTrackIds,
        "currentItemId" to this.currentItemId,
        "loadingItemId" to this.loadingItemId,
        "preloadedItemId" to this.preloadedItemId,
        "queueItemCount" to this.queueItemCount,
        "queueRepeatMode" to this.queueRepeatMode,
        "playerState" to this.playerState,
        "idleReason" to this.idleReason,
        "playbackRate" to this.playbackRate,
        "isMute" to this.isMute,
        "streamVolume" to this.streamVolume,
        "mediaInfo" to this.mediaInfo?.toString(),
        "isPlayingAd" to this.isPlayingAd,
        "liveSeekableRange" to this.liveSeekableRange?.let { liveSeekableRange ->
            mapOf(
                "start" to liveSeekableRange.startTime,
                "end" to liveSeekableRange.endTime,
                "isMovingWindow" to liveSeekableRange.isMovingWindow,
                "isLiveDone" to liveSeekableRange.isLiveDone,
            )
        }
    )

}
