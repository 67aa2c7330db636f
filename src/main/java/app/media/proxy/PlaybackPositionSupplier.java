package app.media.proxy;

import java.util.function.LongSupplier;

import uz.shs.better_player_plus.BetterPlayerCore;

/** Supplies the player's current source generation. */
public final class PlaybackPositionSupplier implements LongSupplier {
    public final BetterPlayerCore playerState;

    public PlaybackPositionSupplier(BetterPlayerCore playerState) {
        this.playerState = playerState;
    }

    @Override
    public final long getAsLong() {
        // Read on every call, so callers always see the latest source generation.
        return playerState.generation;
    }
}
