/*
 * Immutable set of four load-control durations in milliseconds. The defaults are 50,000 for both
 * the minimum and maximum buffer, 1,000 before playback starts and 2,000 after a rebuffer. Neither
 * constructor checks ranges or the ordering between values.
 */
package app.media.proxy;

import androidx.media3.common.util.UnstableApi;

/** Load-control buffer durations in milliseconds. */
@UnstableApi
public final class BufferConfig {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferAfterRebufferMs;

    /** Default config. */
    public BufferConfig() {
        minBufferMs = 50000;
        maxBufferMs = 50000;
        bufferForPlaybackMs = 1000;
        bufferAfterRebufferMs = 2000;
    }

    /** Creates a config with provided parameters. nullable args map to default. */
    public BufferConfig(
        Integer minBufferMs,
        Integer maxBufferMs,
        Integer bufferForPlaybackMs,
        Integer bufferAfterRebufferMs
    ) {
        // Each null falls back on its own, so new BufferConfig(null, 60000, null, null) keeps min
        // at 50,000 while max becomes 60,000.
        this.minBufferMs = minBufferMs != null ? minBufferMs : 50000;
        this.maxBufferMs = maxBufferMs != null ? maxBufferMs : 50000;
        this.bufferForPlaybackMs = bufferForPlaybackMs != null ? bufferForPlaybackMs : 1000;
        this.bufferAfterRebufferMs = bufferAfterRebufferMs != null ? bufferAfterRebufferMs : 2000;
    }
}
