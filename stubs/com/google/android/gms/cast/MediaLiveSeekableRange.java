// Stand-in for Google Cast's MediaLiveSeekableRange (Play services, not served by a registry): the
// seekable window of a live stream, a plain holder.
package com.google.android.gms.cast;

public class MediaLiveSeekableRange {
    private final long startTime;
    private final long endTime;
    private final boolean movingWindow;
    private final boolean liveDone;

    public MediaLiveSeekableRange(long startTime, long endTime, boolean movingWindow, boolean liveDone) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.movingWindow = movingWindow;
        this.liveDone = liveDone;
    }

    public long getStartTime() { return startTime; }

    public long getEndTime() { return endTime; }

    public boolean isMovingWindow() { return movingWindow; }

    public boolean isLiveDone() { return liveDone; }
}
