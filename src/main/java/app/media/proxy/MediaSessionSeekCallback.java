/*
 * Receives seek requests from the media session, seeks the player when one exists, and then calls
 * the base implementation. A seek event with the position goes to the event sink either way.
 */
package app.media.proxy;

import android.support.v4.media.session.MediaSessionCompat;

import androidx.media3.common.Player;

import java.util.HashMap;

import maps.MapFactory;
import uz.shs.better_player_plus.BetterPlayerCore;

/**
 * Forwards media-session seek requests to the player and reports them
 * through the event sink.
 */
public final class MediaSessionSeekCallback extends MediaSessionCompat.Callback {
    public final BetterPlayerCore playerState;

    public MediaSessionSeekCallback(BetterPlayerCore playerState) {
        this.playerState = playerState;
    }

    @Override
    public final void onSeekTo(long position) {
        Player player = playerState.player;
        if (player != null) {
            player.seekTo(position);
        }

        // The event is sent even when the player is null, so listeners still see the requested
        // position.
        HashMap<String, Object> event = MapFactory.hashMapOf("event", "seek");
        event.put("position", position);
        playerState.eventSink.success(event);

        super.onSeekTo(position);
    }
}
