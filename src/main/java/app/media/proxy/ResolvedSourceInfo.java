/*
 * Mutable holder for a resolved URL, its content length, an audio flag and a cache flag.
 */
package app.media.proxy;

public final class ResolvedSourceInfo {
    public String url;
    public long contentLength;
    public boolean isAudio;
    public boolean cached;
}
