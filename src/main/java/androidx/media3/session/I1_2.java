/*
 * Holds the arguments of one deferred static call so it can be queued and run later as a Runnable.
 * The first constructor captures a legacy controller with a shared counter and two lists; the
 * second captures a legacy session stub with a command, remote user info and session task.
 */
package androidx.media3.session;

import androidx.media3.session.legacy.MediaSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each constructor fixes kind itself, so the constructor used decides the branch taken in run.
 */
public final class I1_2 implements Runnable {
    public final int kind;
    public final int number;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public I1_2(MediaControllerImplLegacy mediaControllerImplLegacy, AtomicInteger atomicInteger, List list, ArrayList arrayList, int number) {
        this.kind = 0;
        this.target = mediaControllerImplLegacy;
        this.first = atomicInteger;
        this.second = list;
        this.third = arrayList;
        // The trailing int is kept in number and passed last, after the counter and both lists.
        this.number = number;
    }

    /**
     * number sits between the command and the user info here and is passed in that same position
     * in run.
     */
    public I1_2(MediaSessionLegacyStub mediaSessionLegacyStub, SessionCommand sessionCommand, int number, MediaSessionManager.RemoteUserInfo remoteUserInfo, MediaSessionLegacyStub.SessionTask sessionTask) {
        this.kind = 1;
        this.target = mediaSessionLegacyStub;
        this.first = sessionCommand;
        this.number = number;
        this.second = remoteUserInfo;
        this.third = sessionTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // kind is final and set only to 0 or 1, so the default branch runs only for objects built
        // by the second constructor.
        switch (this.kind) {
            case 0:
                MediaControllerImplLegacy.v((MediaControllerImplLegacy) this.target, (AtomicInteger) this.first, (List) this.second, (ArrayList) this.third, this.number);
                return;
            default:
                MediaSessionLegacyStub.A((MediaSessionLegacyStub) this.target, (SessionCommand) this.first, this.number, (MediaSessionManager.RemoteUserInfo) this.second, (MediaSessionLegacyStub.SessionTask) this.third);
                return;
        }
    }
}
