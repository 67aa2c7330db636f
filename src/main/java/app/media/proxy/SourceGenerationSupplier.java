/*
 * Reads the shared player state's generation on each call. PlaybackErrorHandler reads the same
 * field through this supplier's playerState to notice a new source.
 */
package app.media.proxy;

import java.util.function.LongSupplier;

import uz.shs.better_player_plus.BetterPlayerCore;

/** Supplies the player's current source generation. */
public final class SourceGenerationSupplier implements LongSupplier {
    public final BetterPlayerCore playerState;

    public SourceGenerationSupplier(BetterPlayerCore playerState) {
        this.playerState = playerState;
    }

    @Override
    public final long getAsLong() {
        return playerState.generation;
    }
}
