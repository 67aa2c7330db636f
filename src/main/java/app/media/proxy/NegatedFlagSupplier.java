package app.media.proxy;

import java.util.function.BooleanSupplier;

import uz.shs.better_player_plus.BetterPlayerCore;

/** Reports whether the player has not been disposed. */
public final class NegatedFlagSupplier implements BooleanSupplier {
    public final BetterPlayerCore playerState;

    public NegatedFlagSupplier(BetterPlayerCore playerState) {
        this.playerState = playerState;
    }

    @Override
    public final boolean getAsBoolean() {
        // Read on every call; true until the player state is marked disposed.
        return !playerState.disposed;
    }
}
