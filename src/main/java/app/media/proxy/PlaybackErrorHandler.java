/*
 * Listens to one ExoPlayer and reports its errors through an ErrorReporter as VideoError messages.
 * Errors other than behind-live-window are reported at once. A behind-live-window error instead
 * triggers a seek to the default position and a new prepare, at most twice per budget, before
 * exhaustion is reported. Each callback runs refreshState first, which stops work once the handler
 * is released or the state disposed. It also resets the budget when the state's generation changes
 * and tracks how long playback has rendered cleanly. Exhaustion raised while playWhenReady is
 * false is parked and re-examined in onPlayWhenReadyChanged.
 */
package app.media.proxy;

import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import uz.shs.better_player_plus.BetterPlayerCore;

/**
 * Reports player errors as short codes and recovers from behind-live-window
 * errors by seeking back to the live edge, within a retry budget per source
 * generation.
 */
@UnstableApi
public final class PlaybackErrorHandler implements Player.Listener {
    /**
     * Milliseconds of continuous rendering, measured from renderingStartMs, after which the retry
     * budget is restored.
     */
    private static final long RECOVERY_RESET_MS = 30_000L;

    /**
     * Compared by identity, so repeated callbacks for the same exception object are handled only
     * once.
     */
    public PlaybackException lastError;
    /**
     * Once set, it blocks further recovery and reporting until a new generation or the rendering
     * timer clears it.
     */
    public boolean liveEdgeExhausted;
    /**
     * Set with pendingError when exhaustion was deferred because playWhenReady was false;
     * pendingError keeps the player error of that moment, possibly null.
     */
    public boolean pendingRecovery;
    public PlaybackException pendingError;
    /**
     * When true, isCurrent fails, so every callback returns early.
     */
    public boolean released;
    /**
     * Attempts made in the current budget; only values 0 and 1 allow another seek, so at most two
     * per budget.
     */
    public int retryCount;
    /**
     * elapsedRealtime when steady rendering began, or -1 while not rendering.
     */
    public long renderingStartMs = -1L;
    public final ExoPlayer player;
    public final ErrorReporter errorReporter;
    public final SourceGenerationSupplier generationSupplier;
    public final NegatedFlagSupplier activeFlag;
    /**
     * The generation that the counters and latches belong to; refreshState compares it with the
     * state's value.
     */
    public long sourceGeneration;

    public PlaybackErrorHandler(
        ExoPlayer player, ErrorReporter errorReporter,
        SourceGenerationSupplier generationSupplier, NegatedFlagSupplier activeFlag,
        ElapsedRealtimeSupplier elapsedRealtimeMs
    ) {
        this.player = player;
        this.errorReporter = errorReporter;
        this.generationSupplier = generationSupplier;
        this.activeFlag = activeFlag;
        // Seeding with the current generation keeps the first refreshState from treating it as a
        // new source.
        sourceGeneration = generationSupplier.playerState.generation;
    }

    /**
     * The two fields are set together in signalLiveEdgeExhausted and cleared together here.
     */
    public void resetPending() {
        pendingRecovery = false;
        pendingError = null;
    }

    /**
     * For example, a recovery started for generation 5 stops counting as current once the state
     * moves to 6.
     */
    public boolean isCurrent(long generation) {
        return !released && activeFlag.getAsBoolean() && generationSupplier.playerState.generation == generation;
    }

    /** Reconcile lifecycle state and clear counters when the source generation changed. */
    public boolean refreshState() {
        BetterPlayerCore playerState = this.generationSupplier.playerState;
        // Passing the state's own generation reduces this test to released and disposal; a false
        // return tells callers to do nothing.
        if (!isCurrent(playerState.generation)) return false;
        if (sourceGeneration != playerState.generation) {
            // A new source generation restores the retry budget and clears the latches.
            sourceGeneration = this.generationSupplier.playerState.generation;
            retryCount = 0;
            renderingStartMs = -1L;
            lastError = null;
            liveEdgeExhausted = false;
            resetPending();
        }

        // Example: rendering since 10,000 and now 40,000 gives 30,000, which clears the budget and
        // restarts the window at 40,000, so the next reset can come at 70,000. The now >= test
        // ignores a start stamp later than now.
        long now = SystemClock.elapsedRealtime();
        // After thirty seconds of steady playback the budget and latches reset.
        if (
            renderingStartMs >= 0 && now >= renderingStartMs
                && now - renderingStartMs >= RECOVERY_RESET_MS
        ) {
            retryCount = 0;
            liveEdgeExhausted = false;
            lastError = null;
            resetPending();
            renderingStartMs = now;
        }

        // Rendering means ready, playing and no stored error. Any other state clears the stamp, so
        // the 30-second window must be unbroken.
        boolean rendering = player.getPlaybackState() == Player.STATE_READY
            && player.isPlaying()
            && player.getPlayerError() == null;
        if (rendering) {
            if (renderingStartMs < 0) renderingStartMs = now;
        } else {
            renderingStartMs = -1L;
        }
        return true;
    }

    /**
     * Reports exhausted live-edge recovery once, or defers it while playback
     * is not requested.
     */
    public void signalLiveEdgeExhausted(long generation) {
        // The latch makes the report reach the reporter at most once per budget.
        if (!isCurrent(generation) || liveEdgeExhausted) return;
        // A paused player keeps the error pending until playback is requested.
        if (!player.getPlayWhenReady()) {
            pendingRecovery = true;
            pendingError = player.getPlayerError();
            return;
        }
        // The latch stops onPlayerError from retrying further and this method from reporting
        // again.
        liveEdgeExhausted = true;
        resetPending();
        errorReporter.error(
                "VideoError",
                "KC_LIVE_EDGE_EXHAUSTED",
                ""
        );
    }


    /**
     * Resolves or reports a deferred live-edge failure when playback is
     * requested.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Returns when the handler is stale or disposed, or when nothing was deferred.
        if (!refreshState()) return;
        if (!pendingRecovery) return;
        // Drop the deferred failure once the error changed or the player recovered.
        PlaybackException currentError = player.getPlayerError();
        // This is an identity test. A different exception, or an error cleared to null while one
        // was pending, means the deferred failure no longer applies.
        if (currentError != pendingError) {
            resetPending();
            return;
        }
        // Both values are equal here; both null with the player ready means playback recovered on
        // its own.
        if (
            currentError == null
                && player.getPlaybackState() == Player.STATE_READY
        ) {
            resetPending();
            return;
        }
        // The argument and the player's current value must both be true, so a change that has
        // already been reversed does nothing.
        if (playWhenReady && player.getPlayWhenReady()) {
            signalLiveEdgeExhausted(sourceGeneration);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Only keeps generation and rendering-timer state current; the result is not needed here.
        refreshState();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        refreshState();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (!refreshState()) return;
        // Ignores callbacks for an error that is no longer the player's current one, compared by
        // identity.
        if (player.getPlayerError() != error) return;

        // An error ends any rendering window, so the 30-second reset has to start over after
        // recovery.
        renderingStartMs = -1L;

        if (error.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Any other error is reported at once, mapped to a short code where recognised.
            resetPending();
            int code = error.errorCode;
            Throwable cause = error.getCause();
            // Starts as the generic text with the exception's string form; the branches below may
            // replace it.
            String message = "Video player had error " + error;
            if (code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                message = "KC_BEHIND_LIVE_WINDOW";
            } else if (
                code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
            ) {
                // A 409 with the build-changed body gets its own code; other
                // 4xx/5xx statuses are reported by number.
                for (int i = 0; i < 8 && cause != null; i++, cause = cause.getCause()) {
                    // Only the first InvalidResponseCodeException within eight links is inspected;
                    // the break at the end stops the walk there.
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException httpError =
                                (HttpDataSource.InvalidResponseCodeException) cause;
                        int status = httpError.responseCode;
                        if (status == 409) {
                            byte[] responseBody = httpError.responseBody;
                            // Bodies that are missing, empty or over 131,072 bytes are not parsed.
                            boolean skipBody = responseBody == null
                                || responseBody.length == 0
                                || responseBody.length > 128 * 1024;
                            if (!skipBody) {
                                try {
                                JSONObject body = new JSONObject(new String(
                                    responseBody,
                                    StandardCharsets.UTF_8
                                ));
                                // All six fields must match, with real JSON booleans rather than
                                // strings; opt yields null for absent keys, so any missing field
                                // fails.
                                if (
                                    "CONTENT_VERIFICATION_RETRY".equals(body.opt("code"))
                                        && "media_current_build_changed".equals(
                                            body.opt("security_reason")
                                        )
                                        && Boolean.TRUE.equals(body.opt("recoverable"))
                                        && Boolean.FALSE.equals(body.opt("success"))
                                        && Boolean.FALSE.equals(body.opt("blocked"))
                                        && Boolean.FALSE.equals(body.opt("app_blocked"))
                                ) {
                                    message = "KC_MEDIA_CURRENT_BUILD_CHANGED";
                                    // break leaves the cause loop with the special message,
                                    // skipping the status mapping below.
                                    break;
                                }
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                        // Example: a 409 with any other body gives "Response code: 409", and a 503
                        // gives "Response code: 503"; a status outside 400–599 keeps the generic
                        // text.
                        if (status >= 400 && status <= 599) {
                            message = "Response code: " + status;
                        }
                        break;
                    }
                }
            } else if (
                code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            ) {
                // Walk the cause chain without revisiting a cause; TLS failures
                // keep the generic message.
                Set<Throwable> visited =
                        Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
                boolean tls = false;
                boolean dns = false;
                boolean timeout = false;
                // visited.add fails on a repeated cause and ends the loop with cause non-null.
                // Reaching the end of the chain within eight links leaves cause null.
                for (int i = 0; i < 8 && cause != null && visited.add(cause); i++, cause = cause.getCause()) {
                    if (cause instanceof SSLException || cause instanceof CertificateException) {
                        tls = true;
                        break;
                    }
                    if (cause instanceof UnknownHostException) dns = true;
                    if (cause instanceof SocketTimeoutException) timeout = true;
                }
                // A TLS cause anywhere in the walked chain wins over DNS or timeout and is
                // reported with the generic message.
                if (tls) {
                    errorReporter.error("VideoError", message, "");
                    return;
                }
                // The short codes need the whole chain walked, and timeout wins over DNS. Example:
                // UnknownHostException under CONNECTION_TIMEOUT keeps the generic message, since
                // DNS applies only to CONNECTION_FAILED.
                if (cause == null && timeout) {
                    message = "KC_SOURCE_NETWORK_TIMEOUT";
                } else if (cause == null && dns
                        && code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                    message = "KC_SOURCE_DNS_FAILED";
                }
            }
            errorReporter.error(
                    "VideoError",
                    message,
                    ""
            );
            return;
        }

        // Behind the live window: the same error is handled once, and nothing
        // more happens after live-edge exhaustion was reported.
        if (
            lastError == error
                || liveEdgeExhausted
        ) {
            return;
        }
        // Stored before any action, so a repeated callback with this exception returns early even
        // after exhaustion.
        lastError = error;
        resetPending();
        // Pins the generation this recovery belongs to, so isCurrent can check it after the seek.
        long sourceGeneration = this.sourceGeneration;

        // Retry budget exhausted.
        if (retryCount >= 2) {
            signalLiveEdgeExhausted(sourceGeneration);
            return;
        }
        // Counted before the attempt, so a seek that throws still uses budget; the third
        // behind-live-window error in a budget exhausts it.
        retryCount++;

        try {
            // For a live stream this moves playback to the window's default position instead of
            // the lost one.
            player.seekToDefaultPosition();
            // Read right after the seek to see whether the seek left a different error.
            PlaybackException synchronousError = player.getPlayerError();
            // Abandons recovery if the generation changed, or if exhaustion or a deferral was
            // recorded meanwhile.
            if (!isCurrent(sourceGeneration)
                    || liveEdgeExhausted
                    || pendingRecovery) {
                return;
            }
            // Another error now on the player is left alone; prepare runs only when the error is
            // unchanged or cleared.
            if (synchronousError != null && synchronousError != error) return;
            // prepare is needed for the player to leave the error state and load from the new
            // position.
            player.prepare();
        } catch (RuntimeException ignored) {
            // A failed seek or prepare ends recovery for this error.
            PlaybackException synchronousError = player.getPlayerError();
            // Exhaustion is signalled only while still current and when no unrelated error has
            // replaced the original.
            if (
                isCurrent(sourceGeneration)
                    && (synchronousError == null || synchronousError == error)
            ) {
                signalLiveEdgeExhausted(sourceGeneration);
            }
        }
    }

}
