/*
 * Relays player callbacks to BetterPlayerCore: each records a value under a named state key and
 * calls notifyUpdate, and playback state changes also send event maps through
 * errorReporter.success. Buffering sends bufferingStart, every READY sends bufferingEnd, ENDED
 * sends completed with the key, and the first READY also sends a one-time initialized event.
 */
package app.media.proxy

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import common.MapFactory
import uz.shs.better_player_plus.BetterPlayerCore
import java.util.HashMap

class PlayerEventListener(val player: BetterPlayerCore) : Player.Listener {
    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        player.setAudioSessionId(audioSessionId)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Stored as 1 while playing and 0 otherwise.
        player.updateState(if (isPlaying) 1 else 0, "is_playing")
        player.notifyUpdate()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // The change reason is stored, not the playWhenReady flag.
        player.updateState(reason, "play_when_ready")
        player.notifyUpdate()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val exoPlayer = player.exoPlayer
        val reporter = player.errorReporter
        // The new playback state is recorded on every change, before any per-state event is sent.
        player.updateState(playbackState, "state")
        player.notifyUpdate()
        // STATE_IDLE gets only the state update above.
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                player.setBuffering(true)
                val event: MutableMap<String, Any> = HashMap()
                event["event"] = "bufferingStart"
                reporter.success(event)
            }
            Player.STATE_READY -> {
                if (!player.initialized) {
                    // Set before the event is sent, so a later READY after rebuffering only sends
                    // bufferingEnd.
                    player.initialized = true
                    val event = MapFactory.singleEntryHashMap("event", "initialized")
                    event["key"] = player.key
                    // Without a player the duration is 0.
                    event["duration"] = exoPlayer?.duration ?: 0L
                    if (exoPlayer != null) {
                        val videoFormat = exoPlayer.videoFormat
                        if (videoFormat != null) {
                            var width = videoFormat.width
                            var height = videoFormat.height
                            val rotationDegrees = videoFormat.rotationDegrees
                            // Swap width and height for video rotated by a quarter turn
                            if (rotationDegrees == 90 || rotationDegrees == 270) {
                                val rotatedWidth = height
                                height = width
                                width = rotatedWidth
                            }
                            // For example 1920x1080 at 90 degrees is reported as width 1080,
                            // height 1920.
                            event["width"] = width
                            event["height"] = height
                        }
                    }
                    reporter.success(event)
                }
                val event: MutableMap<String, Any> = HashMap()
                event["event"] = "bufferingEnd"
                reporter.success(event)
            }
            Player.STATE_ENDED -> {
                val event = MapFactory.singleEntryHashMap("event", "completed")
                event["key"] = player.key
                reporter.success(event)
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // A track change only triggers notifyUpdate, with no state key.
        player.notifyUpdate()
    }
}
