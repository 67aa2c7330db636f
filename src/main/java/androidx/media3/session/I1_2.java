package androidx.media3.session;

import androidx.media3.session.legacy.MediaSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each constructor fixes a itself, so the constructor used decides the branch taken in run.
 */
public final class I1_2 implements Runnable {
    public final int a;
    public final int b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;

    public I1_2(MediaControllerImplLegacy mediaControllerImplLegacy, AtomicInteger atomicInteger, List list, ArrayList arrayList, int i) {
        this.a = 0;
        this.c = mediaControllerImplLegacy;
        this.d = atomicInteger;
        this.e = list;
        this.f = arrayList;
        // The trailing int is kept in b and passed last, after the counter and both lists.
        this.b = i;
    }

    public I1_2(MediaSessionLegacyStub mediaSessionLegacyStub, SessionCommand sessionCommand, int i, MediaSessionManager.RemoteUserInfo remoteUserInfo, MediaSessionLegacyStub.SessionTask sessionTask) {
        this.a = 1;
        this.c = mediaSessionLegacyStub;
        this.d = sessionCommand;
        // Here the int sits between the command and the remote user info, matching the target
        // call's parameter order.
        this.b = i;
        this.e = remoteUserInfo;
        this.f = sessionTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                MediaControllerImplLegacy.v((MediaControllerImplLegacy) this.c, (AtomicInteger) this.d, (List) this.e, (ArrayList) this.f, this.b);
                return;
            default:
                MediaSessionLegacyStub.A((MediaSessionLegacyStub) this.c, (SessionCommand) this.d, this.b, (MediaSessionManager.RemoteUserInfo) this.e, (MediaSessionLegacyStub.SessionTask) this.f);
                return;
        }
    }
}
