/*
 * Sends a renderedFirstFrame event carrying the slot's key through the player state's event sink.
 * It fires the first time a frame renders for the generation its FirstFrameState was created for.
 * A slot from an older generation emits nothing and leaves the listener attached. After emitting,
 * the listener detaches only if the player state still names it as the current first-frame
 * listener.
 */
package app.media.proxy;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import uz.shs.better_player_plus.BetterPlayerCore;

/**
 * Reports the first rendered frame once per source generation, then
 * detaches itself if it is still the registered listener.
 */
public final class FirstFrameListener implements Player.Listener {
    public final FirstFrameState state;
    public final BetterPlayerCore playerState;
    public final ExoPlayer exoPlayer;

    public FirstFrameListener(FirstFrameState state, BetterPlayerCore playerState, ExoPlayer exoPlayer) {
        this.state = state;
        this.playerState = playerState;
        this.exoPlayer = exoPlayer;
    }

    @Override
    public final void onRenderedFirstFrame() {
        Map<String, Object> event = null;
        // The rendered flag limits the event to once per slot, and the generation test ignores
        // frames from a source prepared later.
        if (!state.rendered && state.generation == playerState.generation) {
            state.rendered = true;
            event = MapsKt.mapOf(new Pair[] {
                new Pair<>("event", "renderedFirstFrame"),
                new Pair<>("key", state.key)
            });
        }
        if (event != null) {
            playerState.eventSink.success(event);
            // The identity check keeps a newer listener, installed after this one, from having its
            // field cleared.
            if (playerState.firstFrameListener == this) {
                exoPlayer.removeListener(this);
                playerState.firstFrameListener = null;
            }
        }
    }
}
