package app.media.proxy;

/** One rendered-frame state slot per prepared source generation. */
public final class FirstFrameState {
    /**
     * Set once the first frame has been reported for this generation.
     */
    public boolean rendered;
    public final long generation;
    public final String key;

    public FirstFrameState(long generation, String key) {
        this.generation = generation;
        this.key = key;
    }
}
