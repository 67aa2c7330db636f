// Stand-in for Google Cast's MediaStatus (Play services, not served by a registry): the receiver's
// media session state, a plain holder of the fields its callers read.
package com.google.android.gms.cast;

public class MediaStatus {
    private final long[] activeTrackIds;
    private final int currentItemId;
    private final int loadingItemId;
    private final int preloadedItemId;
    private final int queueItemCount;
    private final int queueRepeatMode;
    private final int playerState;
    private final int idleReason;
    private final double playbackRate;
    private final boolean mute;
    private final double streamVolume;
    private final MediaInfo mediaInfo;
    private final boolean playingAd;
    private final MediaLiveSeekableRange liveSeekableRange;

    public MediaStatus(long[] activeTrackIds, int currentItemId, int loadingItemId, int preloadedItemId,
            int queueItemCount, int queueRepeatMode, int playerState, int idleReason, double playbackRate,
            boolean mute, double streamVolume, MediaInfo mediaInfo, boolean playingAd,
            MediaLiveSeekableRange liveSeekableRange) {
        // Fields are kept exactly as passed, the track-id array and MediaInfo included, with no
        // check of player state, idle reason or ranges; the SDK's MediaStatus takes these values
        // from receiver status messages.
        this.activeTrackIds = activeTrackIds;
        this.currentItemId = currentItemId;
        this.loadingItemId = loadingItemId;
        this.preloadedItemId = preloadedItemId;
        this.queueItemCount = queueItemCount;
        this.queueRepeatMode = queueRepeatMode;
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.playbackRate = playbackRate;
        this.mute = mute;
        this.streamVolume = streamVolume;
        this.mediaInfo = mediaInfo;
        this.playingAd = playingAd;
        this.liveSeekableRange = liveSeekableRange;
    }

    public long[] getActiveTrackIds() { return activeTrackIds; }

    public int getCurrentItemId() { return currentItemId; }

    public int getLoadingItemId() { return loadingItemId; }

    public int getPreloadedItemId() { return preloadedItemId; }

    public int getQueueItemCount() { return queueItemCount; }

    public int getQueueRepeatMode() { return queueRepeatMode; }

    public int getPlayerState() { return playerState; }

    public int getIdleReason() { return idleReason; }

    public double getPlaybackRate() { return playbackRate; }

    public boolean isMute() { return mute; }

    public double getStreamVolume() { return streamVolume; }

    public MediaInfo getMediaInfo() { return mediaInfo; }

    public boolean isPlayingAd() { return playingAd; }

    public MediaLiveSeekableRange getLiveSeekableRange() { return liveSeekableRange; }
}
