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
 * what type b holds.
 */
public final class A0_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask, MediaSessionStub.SessionTask {
    public final int a;
    public final Object b;

    public A0_2(Object owner, int kind) {
        this.a = kind;
        this.b = owner;
    }

    @Override
    public void invoke(Object object) {
        // Only kind 0 holds PlayerInfo. Every other kind casts b to PlaybackException.
        switch (this.a) {
            case 0: {
                MediaControllerImplBase.D0((PlayerInfo)this.b, (Player.Listener)object);
                return;
            }
        }
        MediaControllerImplBase.t1((PlaybackException)this.b, (Player.Listener)object);
    }

    @Override
    public Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controllerInfo, int n) {
        // Kind 6 expects a List. Any other kind expects a String and also requires the session to
        // be a MediaLibrarySessionImpl.
        switch (this.a) {
            case 6: {
                return MediaSessionStub.y0((List)this.b, sessionImpl, controllerInfo, n);
            }
        }
        return MediaSessionStub.H0((String)this.b, (MediaLibrarySessionImpl)sessionImpl, controllerInfo, n);
    }

    @Override
    public void run(MediaSession.ControllerCb controllerCb, int n) {
        // Kind 3 expects a Bundle and kind 2 a PendingIntent. All other kinds cast b to VideoSize.
        switch (this.a) {
            case 3: {
                MediaSessionImpl.e((Bundle)this.b, controllerCb, n);
                return;
            }
            case 2: {
                MediaSessionImpl.p((PendingIntent)this.b, controllerCb, n);
                return;
            }
        }
        MediaSessionImpl.PlayerListener.o((VideoSize)this.b, controllerCb, n);
    }

    /**
     * Ignores kind entirely. b must be a MediaSessionLegacyStub whenever this method is called.
     */
    @Override
    public void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.p((MediaSessionLegacyStub)this.b, controllerInfo);
    }
}
