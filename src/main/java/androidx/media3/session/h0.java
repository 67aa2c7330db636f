/*
 * Stores one target object plus a kind and implements five callback interfaces, so one class can
 * be passed wherever any of them is expected. Each interface method casts the target to the type
 * its callee needs. Only the listener event and the remote controller task consult the kind; the
 * other three ignore it.
 */
package androidx.media3.session;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class h0 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, CallbackToFutureAdapter.Resolver, MediaSessionLegacyStub.SessionTask, MediaSessionStub.SessionTask {
    public final int kind;
    public final Object target;

    public h0(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return MediaSessionImpl.o((MediaSessionImpl) this.target, completer);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // Kind 0 reads the target as AudioAttributes; any other kind reads it as a
        // PlaybackException.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.d0((AudioAttributes) this.target, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.m0((PlaybackException) this.target, (Player.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controller, int seq) {
        return MediaSessionStub.W0((CommandButton) this.target, sessionImpl, controller, seq);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb cb, int seq) {
        // Kind 2 reads the target as a SessionError and kind 4 as Player.Commands; every other
        // kind, including 0 and 1, reads it as MediaMetadata.
        switch (this.kind) {
            case 2:
                MediaSessionImpl.D((SessionError) this.target, cb, seq);
                return;
            case 4:
                MediaSessionImpl.A((Player.Commands) this.target, cb, seq);
                return;
            default:
                MediaSessionImpl.PlayerListener.s((MediaMetadata) this.target, cb, seq);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.u((MediaSessionLegacyStub) this.target, controllerInfo);
    }
}
