package androidx.media3.session;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.ListenerSet;

import java.util.List;

/**
 * One class serves four callback interfaces. The kind decides both which method is meaningful and
 * what type value holds.
 */
public final class A0_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask, MediaSessionStub.SessionTask {
    public final int kind;
    public final Object value;

    public A0_2(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void invoke(Object listener) {
        // Only kind 0 holds PlayerInfo. Every other kind casts value to PlaybackException.
        switch (this.kind) {
            case 0: {
                MediaControllerImplBase.D0((PlayerInfo)this.value, (Player.Listener)listener);
                return;
            }
        }
        MediaControllerImplBase.t1((PlaybackException)this.value, (Player.Listener)listener);
    }

    @Override
    public Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        // Kind 6 expects a List. Any other kind expects a String and also requires the session to
        // be a MediaLibrarySessionImpl.
        switch (this.kind) {
            case 6: {
                return MediaSessionStub.y0((List)this.value, sessionImpl, controllerInfo, seq);
            }
        }
        return MediaSessionStub.H0((String)this.value, (MediaLibrarySessionImpl)sessionImpl, controllerInfo, seq);
    }

    @Override
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        // Kind 3 expects a Bundle and kind 2 a PendingIntent. All other kinds cast value to VideoSize.
        switch (this.kind) {
            case 3: {
                MediaSessionImpl.e((Bundle)this.value, controllerCb, seq);
                return;
            }
            case 2: {
                MediaSessionImpl.p((PendingIntent)this.value, controllerCb, seq);
                return;
            }
        }
        MediaSessionImpl.PlayerListener.o((VideoSize)this.value, controllerCb, seq);
    }

    /**
     * Ignores kind entirely. value must be a MediaSessionLegacyStub whenever this method is called.
     */
    @Override
    public void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.p((MediaSessionLegacyStub)this.value, controllerInfo);
    }
}
